package progress.message.net.ssl;

 /**
  * Holds no members.
  */
 class ProgressSslSocketClosure {
      
}
