/*
 * Kinds of blacklist change an in-progress entry can record.
 */
package io.github.prisavik.chatguardian;

enum EntryActionType {ADD, EDIT, REMOVE}
