/*
 * Lists the three roles a chat message can have.
 */
package com.dortanex.core

enum class MessageRole { SYSTEM, USER, ASSISTANT }
