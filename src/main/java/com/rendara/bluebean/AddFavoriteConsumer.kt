package com.rendara.bluebean

import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.model.NewFavoriteModel

import helper.ChatInterface

import io.reactivex.functions.Consumer

class AddFavoriteConsumer(private val message: ChatMessage) : Consumer<Boolean> {

    override fun accept(b: Boolean) {
        if (b) {
            ChatInterface.addChatFavorite(
                message,
                NewFavoriteModel(
                    message.duration,
                    message.fileName,
                    message.fileSize,
                    message.locationInfo,
                    message.measureInfo,
                    message.messageId,
                    0,
                    message.sender,
                    message.sourceId,
                    message.type
                )
            )
        }
    }

}
