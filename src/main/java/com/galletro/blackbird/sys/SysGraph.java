/*
 * Wraps a fixed square int matrix of maxNodes by maxNodes entries, all zero at creation, and
 * passes the package config on to SysObject.
 */
package com.galletro.blackbird.sys;

public final class SysGraph extends SysObject {
    private final int maxNodes;
    private final int distances[][];
    
    private SysGraph(int maxNodes, SysConfig.PackageConfig pkgConfig) {
        super(pkgConfig);
        this.maxNodes = maxNodes;
        distances = new int[this.maxNodes][this.maxNodes];
    }

    public static SysGraph create(int maxNodes, 
					SysConfig.PackageConfig pkgConfig) {
	return new SysGraph(maxNodes, pkgConfig);
    }
}
