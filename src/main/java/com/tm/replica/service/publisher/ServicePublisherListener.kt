/*
 * Receives the result of publishing: success or an error.
 */
package com.tm.replica.service.publisher

interface ServicePublisherListener {
    fun servicePublished()
    fun serviceError()
}
