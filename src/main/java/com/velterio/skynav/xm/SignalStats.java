/*
 * Holds a receiver's signal strength and antenna state as filled in by SignalStatsFeedReader.
 */
package com.velterio.skynav.xm;

public class SignalStats
{
	public SignalStrength signalStrength;
	public AntennaState antennaState;
	
	public enum SignalStrength
	{
		None,
		Weak,
		Marginal,
		Good
	}
	
	public enum AntennaState
	{
		Unknown,
		NotPresent,
		Present,
		Shorted
	}
}
