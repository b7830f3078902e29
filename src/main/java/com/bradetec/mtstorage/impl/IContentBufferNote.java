package com.bradetec.mtstorage.impl;

interface IContentBufferNote extends INote {
    // get the dbkey related to the note, all content notes has a dbkey
    long getDbkey();
}
