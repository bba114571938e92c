/*
 * Exception that NodeClient throws for node and server failures, carrying only a message.
 */
package org.zenvirel.miner

class NodeError(message: String) : Exception(message)
