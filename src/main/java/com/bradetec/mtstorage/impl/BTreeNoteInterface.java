package com.bradetec.mtstorage.impl;

/**
 * BTree uses notes for undo/redo of each BTree operation. This is a
 * marker interface for BTree notes.
 */

interface BTreeNoteInterface
{
}
