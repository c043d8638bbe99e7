/*
 * Builds every map layer once and decides how each one reaches the map view's overlay manager. The
 * seven tile layers for base, terrain, aerial and the chart series are never added to the overlay
 * list; at most one of them, or a loaded chart, occupies the manager's single tiles overlay slot.
 * All other overlays are added to the list in a fixed order that sets their drawing order.
 * enableOverlay, disableOverlay and isOverlayEnabled resolve a MapLayer through getOverlay and
 * treat shared overlays per layer; all methods that read or change this state except the
 * constructor and getTouchHandlerOverlay are synchronized on the factory.
 */
package com.velterio.skynav.ui.map.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.ui.map.MapView2;
import com.velterio.skynav.ui.map.tileprovider.MapTileProviderNaviatorBasic;
import com.velterio.skynav.ui.map.tileprovider.MapTileProviderNaviatorExpiringCache;
import com.velterio.skynav.ui.map.tileprovider.MapTileProviderNexrad;
import com.velterio.skynav.ui.map.tileprovider.MapTileProviderSeamlessCharts;
import com.velterio.skynav.ui.map.tileprovider.TileSourceFactory;
import com.velterio.skynav.ui.map.tileprovider.modules.SingleChartTileProvider;

import java.io.File;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.AppDataFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.MapTileNaviatorChartProvider;
import org.osmdroid.tileprovider.modules.MapTileNaviatorTerrainProvider;
import org.osmdroid.tileprovider.modules.NaviatorChartFileArchive;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class OverlayFactory {
    /**
     * Values without a case in getOverlay, such as INACTIVE_TFRS, CITIES and AIRSIGMET_ACTIVE, map
     * to no overlay, so enabling or disabling them does nothing and isOverlayEnabled reports
     * false.
     */
    public enum MapLayer {
        BASE_MAP, TERRAIN_MAP, AERIAL_MAP, VFR, VFR_TAC, IFR_LO, IFR_HI, TERRAIN_WARNINGS, NEXRAD, IR_SATELLITE, TRAFFIC, AIRPORTS, NAVAIDS, USER_WAYPOINTS, BREADCRUMBS, AIRSPACE, TFRS, INACTIVE_TFRS, INTERSECTIONS, CITIES, SIGMETS, AIRMET_SIERRA, AIRMET_TANGO, AIRMET_ZULU, AIRSIGMET_ACTIVE, METARS, ADSB_GROUNDSTATIONS, OBSTACLES, CAP_GRID
    }

    private MapView2 mapView;

    private final TilesOverlay baseMapOverlay;
    private final TilesOverlay terrainMapOverlay;
    private final TilesOverlay aerialMapOverlay;
    private final TilesOverlay vfrOverlay;
    private final TilesOverlay vfrTacOverlay;
    private final TilesOverlay ifrLoOverlay;
    private final TilesOverlay ifrHiOverlay;
    private final TilesOverlay irSatelliteOverlay;
    private final AirSigmetOverlay airSigmetOverlay;
    private final TilesOverlay nexradOverlay;
    private final TerrainWarningOverlay terrainWarningOverlay;
    private final AdsbGroundStationOverlay adsbGroundStationOverlay;
    private final TrackLogOverlay trackLogOverlay;
    private final AirspaceOverlay airspaceOverlay;
    private final TfrOverlay tfrOverlay;
    private final MetarOverlay metarOverlay;
    private final CapGridOverlay capGridOverlay;

    private final TouchHandlerOverlay touchHandlerOverlay;
    private final RouteOverlay routeOverlay;
    private final WaypointOverlay waypointOverlay;
    private final ObstacleOverlay obstacleOverlay;
    private final OwnshipOverlay ownshipOverlay;
    private final TrafficOverlay trafficOverlay;
    private final RulerOverlay rulerOverlay;

    /**
     * Null when no chart is loaded; while set, it holds the tiles slot and keeps enableOverlay and
     * disableOverlay from swapping the base tile layers into or out of it.
     */
    private TilesOverlay chartOverlay = null;

    public OverlayFactory(Context context, MapView2 mapView) {
        super();

        this.mapView = mapView;

        MapTileProviderNaviatorBasic basicProvider = new MapTileProviderNaviatorBasic(context,
                TileSourceFactory.a);
        // Each tile provider reports finished tile requests to the map view's handler so that
        // arriving tiles reach the map.
        basicProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        baseMapOverlay = new TilesOverlay(basicProvider, context);
        baseMapOverlay.setEnabled(false);
        // The base map starts in the tiles slot although it is disabled.
        mapView.getOverlayManager().setTilesOverlay(baseMapOverlay);

        SimpleRegisterReceiver rcv = new SimpleRegisterReceiver(Application.getInstance()
                .getApplicationContext());
        MapTileFilesystemProvider fileProvider = new AppDataFilesystemProvider(
                rcv,
                TileSourceFactory.f,
                315569259747L); // 10 years
        MapTileNaviatorTerrainProvider terrainProvider = new MapTileNaviatorTerrainProvider(
                rcv,
                TileSourceFactory.f);
        // The provider array asks its modules in order, so tiles already stored on the file system
        // are tried before the terrain provider.
        MapTileProviderArray terrainProviderArray = new MapTileProviderArray(
                TileSourceFactory.f,
                rcv,
                new MapTileModuleProviderBase[]{fileProvider, terrainProvider});

        terrainMapOverlay = new TilesOverlay(terrainProviderArray,
                Application.getInstance().getApplicationContext());
        terrainProviderArray.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        terrainMapOverlay.setEnabled(false);

        MapTileProviderNaviatorBasic aerialProvider = new MapTileProviderNaviatorBasic(context,
                TileSourceFactory.h);
        aerialProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        aerialMapOverlay = new TilesOverlay(aerialProvider, context);
        aerialMapOverlay.setEnabled(false);

        MapTileProviderSeamlessCharts vfrProvider = new MapTileProviderSeamlessCharts(context,
                TileSourceFactory.c);
        vfrProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        vfrOverlay = new TilesOverlay(vfrProvider, context);
        vfrOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        vfrOverlay.setEnabled(false);

        MapTileProviderSeamlessCharts vfrTacProvider = new MapTileProviderSeamlessCharts(context,
                TileSourceFactory.b);
        vfrTacProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        vfrTacOverlay = new TilesOverlay(vfrTacProvider, context);
        vfrTacOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        vfrTacOverlay.setEnabled(false);

        MapTileProviderSeamlessCharts ifrLoProvider = new MapTileProviderSeamlessCharts(context,
                TileSourceFactory.d);
        ifrLoProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        ifrLoOverlay = new TilesOverlay(ifrLoProvider, context);
        ifrLoOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        ifrLoOverlay.setEnabled(false);

        MapTileProviderSeamlessCharts ifrHiProvider = new MapTileProviderSeamlessCharts(context,
                TileSourceFactory.e);
        ifrHiProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        ifrHiOverlay = new TilesOverlay(ifrHiProvider, context);
        ifrHiOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        ifrHiOverlay.setEnabled(false);

        MapTileProviderNaviatorExpiringCache irSatelliteProvider = new MapTileProviderNaviatorExpiringCache(
                context, TileSourceFactory.j, 600000);
        irSatelliteProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        // Satellite and radar tiles use HideTouchTilesOverlay and are added to the overlay list
        // rather than the tiles slot, so they draw over whichever base layer holds the slot; they
        // are not disabled here.
        irSatelliteOverlay = new HideTouchTilesOverlay(irSatelliteProvider,
                context, mapView);
        irSatelliteOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        mapView.getOverlayManager().add(irSatelliteOverlay);

        airSigmetOverlay = new AirSigmetOverlay(context, mapView);
        // The osmdroid overlay manager draws its list in insertion order, so each overlay added
        // below is painted over the ones added before it, ending with the ruler on top.
        mapView.getOverlayManager().add(airSigmetOverlay);

        MapTileProviderNexrad nexradProvider = new MapTileProviderNexrad(context,
                TileSourceFactory.i, 2 * 60 * 1000);
        nexradProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        nexradOverlay = new HideTouchTilesOverlay(nexradProvider, context, mapView);
        nexradOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        mapView.getOverlayManager().add(nexradOverlay);

        terrainWarningOverlay = new TerrainWarningOverlay(context, mapView);
        mapView.getOverlayManager().add(terrainWarningOverlay);

        adsbGroundStationOverlay = new AdsbGroundStationOverlay(context, mapView);
        mapView.getOverlayManager().add(adsbGroundStationOverlay);

        trackLogOverlay = new TrackLogOverlay(context, mapView);
        mapView.getOverlayManager().add(trackLogOverlay);

        airspaceOverlay = new AirspaceOverlay(context, mapView);
        mapView.getOverlayManager().add(airspaceOverlay);

        tfrOverlay = new TfrOverlay(context, mapView);
        mapView.getOverlayManager().add(tfrOverlay);

        metarOverlay = new MetarOverlay(context, mapView);
        mapView.getOverlayManager().add(metarOverlay);

        capGridOverlay = new CapGridOverlay(context, mapView);
        mapView.getOverlayManager().add(capGridOverlay);

        touchHandlerOverlay = new TouchHandlerOverlay(context, mapView);
        mapView.getOverlayManager().add(touchHandlerOverlay);

        routeOverlay = new RouteOverlay(context, mapView);
        mapView.getOverlayManager().add(routeOverlay);

        waypointOverlay = new WaypointOverlay(context, mapView);
        mapView.getOverlayManager().add(waypointOverlay);

        obstacleOverlay = new ObstacleOverlay(context, mapView);
        mapView.getOverlayManager().add(obstacleOverlay);

        ownshipOverlay = new OwnshipOverlay(context, mapView);
        mapView.getOverlayManager().add(ownshipOverlay);

        trafficOverlay = new TrafficOverlay(context, mapView);
        mapView.getOverlayManager().add(trafficOverlay);

        rulerOverlay = new RulerOverlay(context, mapView);
        mapView.getOverlayManager().add(rulerOverlay);
    }

    /**
     * Several layers share one overlay: airports, navaids, intersections and user waypoints all
     * resolve to the waypoint overlay, and sigmets plus the three airmet kinds to the air-sigmet
     * overlay, which keep their own per-layer flags.
     */
    private synchronized Overlay getOverlay(MapLayer layer) {
        Overlay overlay = null;

        switch (layer) {
            case BASE_MAP:
                overlay = baseMapOverlay;
                break;

            case TERRAIN_MAP:
                overlay = terrainMapOverlay;
                break;

            case AERIAL_MAP:
                overlay = aerialMapOverlay;
                break;

            case VFR:
                overlay = vfrOverlay;
                break;

            case VFR_TAC:
                overlay = vfrTacOverlay;
                break;

            case IFR_LO:
                overlay = ifrLoOverlay;
                break;

            case IFR_HI:
                overlay = ifrHiOverlay;
                break;

            case TERRAIN_WARNINGS:
                overlay = terrainWarningOverlay;
                break;

            case IR_SATELLITE:
                overlay = irSatelliteOverlay;
                break;

            case NEXRAD:
                overlay = nexradOverlay;
                break;

            case METARS:
                overlay = metarOverlay;
                break;

            case BREADCRUMBS:
                overlay = trackLogOverlay;
                break;

            case ADSB_GROUNDSTATIONS:
                overlay = adsbGroundStationOverlay;
                break;

            case AIRPORTS:
            case NAVAIDS:
            case INTERSECTIONS:
            case USER_WAYPOINTS:
                overlay = waypointOverlay;
                break;

            case TFRS:
                overlay = tfrOverlay;
                break;

            case AIRSPACE:
                overlay = airspaceOverlay;
                break;

            case SIGMETS:
            case AIRMET_SIERRA:
            case AIRMET_TANGO:
            case AIRMET_ZULU:
                overlay = airSigmetOverlay;
                break;

            case TRAFFIC:
                overlay = trafficOverlay;
                break;

            case OBSTACLES:
                overlay = obstacleOverlay;
                break;

            case CAP_GRID:
                overlay = capGridOverlay;
                break;
        }

        return overlay;
    }

    public TouchHandlerOverlay getTouchHandlerOverlay() {
        return touchHandlerOverlay;
    }

    /**
     * Replaces any active chart with a tile overlay for the given chart and installs it in the
     * map's tiles slot, where it stays until this method or clearActiveChartOverlay runs again.
     */
    public synchronized void activateChartOverlay(Chart chart) {
        final File chartFile;

        // Charts with a non-negative downloadableId are read from installLocation under the
        // application data directory; the others are looked up by title under a fixed folder on
        // external storage.
        if (chart.downloadableId >= 0)
            chartFile = new File(Application.getInstance().dataDir, chart.installLocation);
        else
            chartFile = new File(Environment.getExternalStorageDirectory(), "/Naviator/Charts/"
                    + chart.title + ".chart");

        MapTileModuleProviderBase chartTileModuleProvider;
        // Without an open database the chart file is wrapped as an archive; if opening it throws,
        // the stack trace is printed and the provider receives a null archive array.
        if (chart.db == null) {
            SimpleRegisterReceiver rcv = new SimpleRegisterReceiver(Application.getInstance()
                    .getApplicationContext());
            IArchiveFile[] chartFiles = null;

            try {
                chartFiles = new IArchiveFile[]{NaviatorChartFileArchive
                        .getNaviatorChartFileArchive(chartFile)};
            } catch (Exception e) {
                e.printStackTrace();
            }

            chartTileModuleProvider = new MapTileNaviatorChartProvider(
                    rcv,
                    TileSourceFactory.g,
                    chartFiles);
        } else
            chartTileModuleProvider = new SingleChartTileProvider(TileSourceFactory.g, chart.db);

        MapTileProviderArray tileProvider = new MapTileProviderArray(TileSourceFactory.g, null,
                new MapTileModuleProviderBase[]{chartTileModuleProvider});

        TilesOverlay overlay = new TilesOverlay(tileProvider,
                Application.getInstance().getApplicationContext());
        overlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        tileProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());

        // The new overlay is put in the slot before the old one is detached, so the slot never
        // holds an overlay that has already been detached.
        TilesOverlay previousChartOverlay = chartOverlay;
        chartOverlay = overlay;
        mapView.getOverlayManager().setTilesOverlay(chartOverlay);
        if (previousChartOverlay != null)
            previousChartOverlay.onDetach(mapView);
    }

    /**
     * Leaves the tiles slot empty; no base layer returns until enableOverlay is called for one.
     */
    public synchronized void clearActiveChartOverlay() {
        if (chartOverlay != null) {
            mapView.getOverlayManager().setTilesOverlay(null);
            chartOverlay.onDetach(mapView);
            chartOverlay = null;
        }
    }

    @SuppressLint("NewApi")
    public synchronized void disableOverlay(MapLayer layer) {
        Overlay overlay = getOverlay(layer);

        // Shared overlays only clear the flag for this layer, so their other layers keep drawing;
        // every other overlay is disabled as a whole.
        if (overlay != null && overlay instanceof WaypointOverlay)
            ((WaypointOverlay) overlay).setLayerEnabled(layer, false);
        else if (overlay != null && overlay instanceof AirSigmetOverlay)
            ((AirSigmetOverlay) overlay).setLayerEnabled(layer, false);
        else if (overlay != null)
            overlay.setEnabled(false);

        // Removes a tile layer from the slot only when no chart is active and that exact overlay
        // is the one installed.
        if (overlay != null
                && chartOverlay == null
                && (layer == MapLayer.BASE_MAP || layer == MapLayer.TERRAIN_MAP
                || layer == MapLayer.AERIAL_MAP || layer == MapLayer.VFR
                || layer == MapLayer.VFR_TAC || layer == MapLayer.IFR_LO || layer == MapLayer.IFR_HI)
                && mapView.getOverlayManager().getTilesOverlay() == overlay)
            mapView.getOverlayManager().setTilesOverlay(null);

        // View.setLayerType exists from API level 11, which is why NewApi is suppressed. Hardware
        // rendering comes back only once neither the airspace overlay nor the air-sigmet overlay
        // reports itself enabled, reversing the switch made in enableOverlay.
        if (Build.VERSION.SDK_INT >= 11 && overlay == airspaceOverlay && !airSigmetOverlay.isEnabled())
            mapView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (Build.VERSION.SDK_INT >= 11 && overlay == airSigmetOverlay && !airspaceOverlay.isEnabled() && !airSigmetOverlay.isEnabled())
            mapView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @SuppressLint("NewApi")
    public synchronized void enableOverlay(MapLayer layer) {
        Overlay overlay = getOverlay(layer);

        // Shared overlays are enabled as a whole here, and the per-layer flag below decides which
        // of their layers draw.
        if (overlay != null)
            overlay.setEnabled(true);

        // With no chart active, a tile layer is put in the tiles slot, replacing the previous one.
        // If a chart is active, the layer is only flagged enabled and is not installed.
        if (overlay != null
                && chartOverlay == null
                && (layer == MapLayer.BASE_MAP || layer == MapLayer.TERRAIN_MAP
                || layer == MapLayer.AERIAL_MAP || layer == MapLayer.VFR
                || layer == MapLayer.VFR_TAC || layer == MapLayer.IFR_LO || layer == MapLayer.IFR_HI)) {
            mapView.getOverlayManager().setTilesOverlay((TilesOverlay) overlay);
            // Keeps the zoom within the new layer's range: at zoom 15 with a maximum of 12, the
            // map is set to 12.
            if (mapView.getZoomLevel() > ((TilesOverlay) overlay).getMaximumZoomLevel())
                mapView.setZoom(((TilesOverlay) overlay).getMaximumZoomLevel());
        } else if (overlay != null && overlay instanceof WaypointOverlay)
            ((WaypointOverlay) overlay).setLayerEnabled(layer, true);
        else if (overlay != null && overlay instanceof AirSigmetOverlay)
            ((AirSigmetOverlay) overlay).setLayerEnabled(layer, true);

        // Airspace and air-sigmet drawing switch the map view to software rendering whenever
        // either of them is enabled.
        if (overlay == airspaceOverlay || overlay == airSigmetOverlay)
            if (Build.VERSION.SDK_INT >= 11)
                mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public synchronized boolean isOverlayEnabled(MapLayer layer) {
        Overlay overlay = getOverlay(layer);

        // Shared overlays answer per layer, a tile layer counts only while it is enabled and also
        // in the tiles slot, and any other overlay must be enabled and present in the map's
        // overlay list.
        if (overlay != null && overlay instanceof WaypointOverlay)
            return ((WaypointOverlay) overlay).isLayerEnabled(layer);
        else if (overlay != null && overlay instanceof AirSigmetOverlay)
            return ((AirSigmetOverlay) overlay).isLayerEnabled(layer);
        else if (overlay != null
                && (layer == MapLayer.BASE_MAP || layer == MapLayer.TERRAIN_MAP
                || layer == MapLayer.AERIAL_MAP || layer == MapLayer.VFR
                || layer == MapLayer.VFR_TAC || layer == MapLayer.IFR_LO || layer == MapLayer.IFR_HI))
            return overlay.isEnabled()
                    && mapView.getOverlayManager().getTilesOverlay() == overlay;
        else
            return overlay != null
                    && overlay.isEnabled()
                    && mapView.getOverlays().contains(
                    overlay);
    }

    public synchronized void setOverlayEnabled(MapLayer layer, boolean enabled) {
        if (enabled)
            enableOverlay(layer);
        else
            disableOverlay(layer);
    }
}
