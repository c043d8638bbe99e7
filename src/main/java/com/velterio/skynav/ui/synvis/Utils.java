/*
 * Reads a whole text asset into a string, adding a newline after every line read, so any non-empty
 * result ends in '\n'.
 */
package com.velterio.skynav.ui.synvis;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Utils {

   /**
    * Reads in a string from the assets directory.
    * @return String, could be "".
    */
   public static String readAsset(Context context, String filePath) {
      BufferedReader reader = null;
      try {
         reader =
            new BufferedReader(new InputStreamReader(context.getAssets().open(filePath)));

         StringBuilder sb = new StringBuilder();
         String mLine = null;
         while ((mLine = reader.readLine()) != null) {
            sb.append(mLine);
            sb.append('\n');
         }
         return sb.toString();
      } catch (IOException e) {
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
            }
         }
      }

      // Reached only after an IOException, so a failed read and an empty asset both give "".
      return "";
   }
}
