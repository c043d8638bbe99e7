/*
 * Creates screen fragments by class name through reflection and cycles through fixed orders of
 * them. Three lists give the orders: all four screens, the same screens without the scratch pad,
 * and three selectable screens without the map. getNextFragment and getPrevFragment choose a list
 * from the two flags, find the current class, step one place with wraparound and call that class's
 * static no-argument newInstance. getFragmentByClass instead calls a static newInstance that takes
 * an Intent. Any reflection failure is logged and gives null.
 */
package com.velterio.skynav.ui.map;

import android.app.Fragment;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class FragmentFactory {

    private static List<String> allFragments = Arrays.asList(
            "com.velterio.skynav.ui.map.MapFragment",
            "com.velterio.skynav.ui.hsi.HsiFragment",
            "com.velterio.skynav.ui.routes.ActiveRouteFragmentV2",
            "com.velterio.skynav.ui.scratchpad.ScratchPadFragment");

    private static List<String> withoutScratchPad = Arrays.asList(
            "com.velterio.skynav.ui.map.MapFragment",
            "com.velterio.skynav.ui.hsi.HsiFragment",
            "com.velterio.skynav.ui.routes.ActiveRouteFragmentV2");

    /**
     * Also the set that isSelectable tests against.
     */
    private static List<String> selectableFragments = Arrays.asList(
            "com.velterio.skynav.ui.scratchpad.ScratchPadFragment",
            "com.velterio.skynav.ui.hsi.HsiFragment",
            "com.velterio.skynav.ui.routes.ActiveRouteFragmentV2");

    public static Fragment getFragmentByClass(String className, Intent i) {
        Fragment result = null;
        try {
            Class<?> clazz = Class.forName(className);
            // getDeclaredMethod finds only methods declared on that class itself, and invoke with
            // a null receiver works only for a static method.
            Method method = clazz.getDeclaredMethod("newInstance", Intent.class);
            result = (Fragment)method.invoke(null, i);
        }
        catch (Exception e) {
            Log.e("SkyNav", "Error invoking method: " + e.toString());
            return null;
        }
        return result;
    }

    public static Fragment getNextFragment(Fragment current, boolean includeMap, boolean includeScratchPad) {
        String className = current.getClass().getName();
        Fragment result = null;
        List<String> list = null;
        // With both flags set all four screens are used, with the map only the scratch pad is
        // dropped, and without the map the selectable list is used whatever includeScratchPad
        // says.
        if (includeMap && includeScratchPad) {
            list = allFragments;
        }
        else if (includeMap)
            list = withoutScratchPad;
        else
            list = selectableFragments;
        // A class not in the list gives -1, which becomes 0 and so the first entry; otherwise the
        // index wraps, e.g. 3 in a four-entry list becomes 4 % 4 = 0.
        int index = list.indexOf(className);
        index++;
        index %= list.size();
        String nextClassName = list.get(index);
        try {
            Class<?> clazz = Class.forName(nextClassName);
            Method method = clazz.getDeclaredMethod("newInstance");
            result = (Fragment)method.invoke(null);
        }
        catch (Exception e) {
            Log.e("SkyNav", "Error invoking method: " + e.toString());
            return null;
        }
        return result;
    }

    public static Fragment getPrevFragment(Fragment current, boolean includeMap, boolean includeScratchPad) {
        String className = current.getClass().getName();
        Fragment result = null;
        List<String> list = null;
        if (includeMap && includeScratchPad) {
            list = allFragments;
        }
        else if (includeMap)
            list = withoutScratchPad;
        else
            list = selectableFragments;
        int index = list.indexOf(className);
        // Both the first entry and a class not in the list step back to the last entry, e.g. index
        // 0 in a list of three becomes 2.
        if (index <= 0) {
            index = list.size();
        }
        index--;
        String nextClassName = list.get(index);
        try {
            Class<?> clazz = Class.forName(nextClassName);
            Method method = clazz.getDeclaredMethod("newInstance");
            result = (Fragment)method.invoke(null);
        }
        catch (Exception e) {
            Log.e("SkyNav", "Error invoking method: " + e.toString());
            return null;
        }
        return result;
    }

    /**
     * Matches only exact runtime class names, so a subclass of a listed fragment is not
     * selectable.
     */
    public static boolean isSelectable(Fragment current) {
        String className = current.getClass().getName();
        return selectableFragments.contains(className);
    }
}
