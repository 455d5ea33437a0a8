/*
 * Holds a single string constant naming the environment.
 */
package com.zenvobex.android.taxista.genericdriver;

public interface EnviromentSettings {
	public static final String ENVIROMENT = "Preprod"; 
}
