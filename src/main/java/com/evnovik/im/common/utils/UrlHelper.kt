/*
 * Extracts one query parameter's value from a URL string. truncateUrlPage cuts off everything up
 * to the last '?'. urlSplit then splits the rest into key/value pairs and returns the value for
 * the requested key, or null when there is no query or no such key.
 */
package com.evnovik.im.common.utils

object UrlHelper {
    fun urlSplit(URL: String, params: String): String? {
        var backResult: String? = null
        val valueDict = HashMap<String,String>()
        val truncationUrl = truncateUrlPage(URL)
        if (truncationUrl != null) {
            var array1 = truncationUrl.split("[&]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in array1.indices) {
                val tempStr = array1[i]
                val tempArray = tempStr.split("[=]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Only the first two '=' pieces count, so "k=v=w" maps k to "v". In "k=" the empty
                // tail is dropped, so k maps to "".
                if (tempArray.size > 1) {
                    valueDict[tempArray[0]] = tempArray[1]
                } else if (tempArray.isNotEmpty() && tempArray[0] != ""){
                    valueDict[tempArray[0]] = ""
                }
              for (entry in valueDict) {
                  if(entry.key == params){
                      backResult=entry.value
                  }
              }

            }
        }
        return  backResult
    }


    /**
     * 去掉url中的路径，留下请求参数部分

     * @param strURL url地址
     *
     * @return url请求参数部分
     */
    private fun truncateUrlPage(strURL: String): String? {
        var strAllParam: String? = null
        var asArray = strURL.split("[?]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
           if (strURL.length > 1 && asArray.size > 1) {
            // The loop keeps only the last piece, so "p?x?a=1" yields "a=1"; a URL with no '?'
            // gives null.
            for (i in 1..asArray.size-1) {
                strAllParam = asArray[i]
             }
        }
        return strAllParam
    }

}
