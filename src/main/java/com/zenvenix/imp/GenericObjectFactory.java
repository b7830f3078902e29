package com.zenvenix.imp;

/**
* Pool element factory that makes GenericObjects through the
* ObjectManager passed in.
*/
class GenericObjectFactory implements PoolElementFactory {
  public PoolElement createObject( Object moreInfo ) {
    // moreInfo must be the ObjectManager; its sv builds the concrete instance.
    return ((ObjectManager)moreInfo).sv.makeGenericObject();
  }
}
