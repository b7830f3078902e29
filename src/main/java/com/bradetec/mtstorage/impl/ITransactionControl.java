package com.bradetec.mtstorage.impl;

interface ITransactionControl extends INote {
    // returns the transaction number related to this note or none (by returning
    // Constants.NO_TRANSACTION) for example checkpoint note
    long getTransactionNum();
}
