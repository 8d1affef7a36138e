package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

/**
 *@desc:点赞模型，以及通知列表的模型
 */
data class TrendsNotifyModel(

    //点赞通知内容
    @SerializedName("content")
    var content: String? = "",

    //创建日期
    @SerializedName("createDate")
    var createDate: Long? = 0L,

    //是否删除
    @SerializedName("deleted")
    var deleted: Boolean? = false,

    //所属动态的fid
    @SerializedName("fid")
    var fid: String? = "",

    //通知id
    @SerializedName("id")
    var id: String? = "",

    //预览图片地址
    @SerializedName("previewUrl")
    var previewUrl: String? = "",

    //点赞是否已读
    @SerializedName("readFlag")
    var readFlag: Boolean? = false,

    //被点赞时接受者
    @SerializedName("receiver")
    var receiver: String? = "",

    //接受者当时的名称
    @SerializedName("receiverName")
    var receiverName: String? = "",

    //是否回复
    @SerializedName("replied")
    var replied: String? = "",

    //被点赞时发送者
    @SerializedName("sender")
    var sender: String? = "",

    //sender头像
    @SerializedName("senderAvatar")
    var senderAvatar: String? = "",

    //sender名称
    @SerializedName("senderName")
    var senderName: String? = "",

    //各种类型
    @SerializedName("type")
    var type: Int? = 0,

    //被评论的动态的类型
    @SerializedName("typeId")
    var typeId: String? = "",

    //被回复的id
    @SerializedName("parentId")
    var parentId: String? = "",

    //更新日期
    @SerializedName("updateDate")
    var updateDate: Long? = 0L,

    @SerializedName("feedContent")
    var feedContent:String? = ""
)
