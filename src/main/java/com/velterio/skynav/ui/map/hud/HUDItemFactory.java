/*
 * Maps each HUD item type to a new display item. HUDRenderer stores the type chosen for each
 * screen corner by its ordinal and builds the items through getHudItem.
 */
package com.velterio.skynav.ui.map.hud;

public class HUDItemFactory {
	
	/**
	 * HUDRenderer saves and restores these constants by ordinal. Inserting, removing or reordering
	 * one makes saved corner choices point at different items, so new types belong at the end.
	 */
	public enum ItemType {
		Altitude,
		Bearing,
		DistanceNext,
		EtaLcl,
		Eta,
		EtaNextLcl,
		EtaNext,
		Ete,
		EteNext,
		GpsAccuracy,
		NextWaypoint,
		Speed,
		Track,
		Dtk,
		Xte,
		BaroAltitude,
		None,
		VSR,
		StopWatch,
		AglAltitude,
		AdsbGroundStations,
		IAS,
		VerticalSpeed
	}
	
	/**
	 * Returns a fresh instance on every call, so two slots never receive the same object from
	 * here. A constant with no case would yield null, and a null type throws from the switch.
	 */
	public static IHUDItem getHudItem(ItemType type) {
		IHUDItem item = null;
		switch (type) {
		case None:
			item = new BlankItem();
			break;
		case Altitude:
			item = new AltitudeItem();
			break;
		case BaroAltitude:
			item = new BaroAltitudeItem();
			break;
		case Bearing:
			item = new BearingItem();
			break;
		case DistanceNext:
			item = new DistanceNextItem();
			break;
		case EtaLcl:
			item = new EtaLocalItem();
			break;
		case Eta:
			item = new EtaItem();
			break;
		case EtaNextLcl:
			item = new EtaLocalNextItem();
			break;
		case EtaNext:
			item = new EtaNextItem();
			break;
		case Ete:
			item = new EteItem();
			break;
		case EteNext:
			item = new EteNextItem();
			break;
		case GpsAccuracy:
			item = new AccuracyItem();
			break;
		case NextWaypoint:
			item = new NextWaypointItem();
			break;
		case Speed:
			item = new SpeedItem();
			break;
		case Track:
			item  = new TrackItem();
			break;
		case Dtk:
			item = new DtkItem();
			break;
		case Xte:
			item = new CrossTrackErrorItem();
			break;
		case VSR:
			item = new VSRItem();
			break;
		case StopWatch:
			item = new StopWatch();
			break;
		case AglAltitude:
			item = new AglAltitudeItem();
			break;
		case AdsbGroundStations:
			item = new AdsbGroundStationsItem();
			break;
		case IAS:
			item = new IASItem();
			break;
		case VerticalSpeed:
			item = new VerticalSpeedItem();
			break;
		}
		return item;
	}

}
