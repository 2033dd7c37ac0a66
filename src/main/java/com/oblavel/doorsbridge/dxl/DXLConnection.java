package com.oblavel.doorsbridge.dxl;

/**
 * A connection to a DXL server
 */
public interface DXLConnection {

	/**
	 * Remote procedure call to the DXL server
	 */
    public String execute(final int timeout, final String function, final Object... params) throws Exception ;
}
