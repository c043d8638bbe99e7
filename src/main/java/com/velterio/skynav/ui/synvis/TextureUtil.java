/*
 * Converts bitmaps to ETC1-compressed textures stored in KTX files, and uploads such files to the
 * bound GL texture. saveCompressedTexture encodes the bitmap, and optionally a chain of halved
 * copies, into one KTX file. The asset and file loaders open a stream and share
 * loadCompressedTexture, which sends each mipmap level of the first face to
 * glCompressedTexImage2D. Errors are printed and swallowed, so a failed load or save is not
 * reported to the caller.
 */
package com.velterio.skynav.ui.synvis;

import android.graphics.Bitmap;
import android.opengl.ETC1;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.velterio.skynav.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.zalrerio.jktx.KTXFile;

public class TextureUtil {

   /**
    * Copies the pixels into a native-order buffer and encodes it as ETC1. r is bytes per pixel,
    * giving a row stride of r times width, so passing 2 means a 16-bit bitmap. The output is sized
    * by ETC1.getEncodedDataSize, for example 32768 bytes for 256x256.
    */
   private static ByteBuffer encodeEtc1(Bitmap bitmap, int r) {
      ByteBuffer dataBuffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
      dataBuffer.order(ByteOrder.nativeOrder());
      bitmap.copyPixelsToBuffer(dataBuffer);
      // Rewinds after the copy, which advanced the position, so the encoder reads from the first
      // pixel.
      dataBuffer.position(0);

      ByteBuffer etcBuffer = ByteBuffer.allocateDirect(ETC1.getEncodedDataSize(bitmap.getWidth(), bitmap.getHeight())).order(ByteOrder.nativeOrder());
      ETC1.encodeImage(dataBuffer, bitmap.getWidth(), bitmap.getHeight(), r, r * bitmap.getWidth(), etcBuffer);

      return etcBuffer;
   }

   /**
    * Loads a compressed texture from a generic stream.
    * @param target GLES20.GL_TEXTURE_2D, etc.
    */
   public static void loadCompressedTexture(int target, InputStream stream) {
      try {
         KTXFile ktx = new KTXFile();
         ktx.read(stream);

         // Level i is read from face 0 with its own width and height. The upload needs a current
         // GL context with the target texture bound.
         for (int i = 0; i < ktx.getTextureData().getNumberOfMipmapLevels(); i++) {
            ByteBuffer data = ktx.getTextureData().getFace(i, 0);
            GLES20.glCompressedTexImage2D(target,
                                          i,
                                          ktx.getHeader().getGLInternalFormat(),
                                          ktx.getHeader().getPixelWidth(i),
                                          ktx.getHeader().getPixelHeight(i),
                                          0,
                                          data.capacity(),
                                          data);
         }

         ktx.clear();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads a compressed texture from the assets directory.
    * @param target GLES20.GL_TEXTURE_2D, etc.
    */
   public static void loadCompressedTextureAsset(int target, String filename) {
      try {
         InputStream is = Application.getInstance().getAssets().open(filename);
         loadCompressedTexture(target, is);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads a compressed texture from a file in the local filesystem.
    * @param target GLES20.GL_TEXTURE_2D, etc.
    */
   public static void loadCompressedTextureFile(int target, File file) {
      try {
         InputStream is = new FileInputStream(file);
         loadCompressedTexture(target, is);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Encodes a bitmap as ETC1 and saves it as a KTX file, optionally with a full mipmap chain.
    */
   public static void saveCompressedTexture(Bitmap bitmap, String filename, boolean useMipMaps) {
      KTXFile ktx = new KTXFile();
      // Levels run down to 1x1, computed as floor(log2 of the larger side) + 1, so a 256x128
      // bitmap gets 9 levels.
      int levels = useMipMaps ? (int)(Math.floor(Math.log10((float)Math.max(bitmap.getWidth(), bitmap.getHeight()))/Math.log10(2.0)) + 1) : 1;
      ktx.getHeader().setNumberOfMipmapLevels(levels);
      ktx.getHeader().setCompressedGLFormat(GLES11Ext.GL_ETC1_RGB8_OES, GLES20.GL_RGB);
      ktx.getHeader().setDimensions(bitmap.getWidth(), bitmap.getHeight(), 0);
      ktx.getHeader().setNumberOfFaces(1);

      ktx.getTextureData().setMipmapLevel(0, encodeEtc1(bitmap, 2));
      if (useMipMaps) {
         // Each level is scaled from the previous one, not from the original: 256x128 gives 128x64
         // at level 1 and ends with 2x1 at level 7 and 1x1 at level 8.
         Bitmap b2 = bitmap;
         for (int i = 1; i < levels; i++) {
            // Each level halves the previous one with integer division and filtering, never below 1.
            b2 = Bitmap.createScaledBitmap(b2, Math.max(1, b2.getWidth()/2), Math.max(1, b2.getHeight()/2), true);
            ktx.getTextureData().setMipmapLevel(i, encodeEtc1(b2, 2));
            System.gc();
         }
      }

      try {
         File out = new File(filename);
         // filename needs a parent directory component, since getParentFile is dereferenced
         // directly before the missing directories are created.
         out.getParentFile().mkdirs();
         ktx.write(out);
      } catch (IOException e) {
         e.printStackTrace();
      }
      System.gc();
   }
}
