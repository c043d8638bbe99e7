/*
 * Stand-in for the KTX texture file class of the JKTX library (package renamed by the app; no
 * registry serves it): reads and writes KTX 1.1 files holding one 2D texture with its mipmap levels
 * (header, key/value data skipped on reading and none written, then per level its image size and
 * the image of each face, padded to 4 bytes), using the library's JktxUtil helpers beside it.
 */
package nl.zalrerio.jktx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class KTXFile {

    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte) 0xBB, '\r', '\n', 0x1A, '\n'
    };
    private static final int ENDIANNESS = 0x04030201;

    private final KTXHeader header = new KTXHeader();
    private final KTXTextureData textureData = new KTXTextureData();

    public KTXHeader getHeader() {
        return header;
    }

    public KTXTextureData getTextureData() {
        return textureData;
    }

    public void clear() {
        textureData.levels = new ByteBuffer[0][];
    }

    public void read(InputStream stream) throws IOException {
        InputStream in = new BufferedInputStream(stream);
        try {
            byte[] identifier = new byte[IDENTIFIER.length];
            JktxUtil.readFully(in, ByteBuffer.wrap(identifier));
            if (!Arrays.equals(identifier, IDENTIFIER)) {
                throw new IOException("Not a KTX 1.1 file");
            }
            ByteOrder order = ByteOrder.BIG_ENDIAN;
            if (JktxUtil.readInt(in, order) != ENDIANNESS) {
                order = ByteOrder.LITTLE_ENDIAN;
            }
            header.glType = JktxUtil.readInt(in, order);
            header.glTypeSize = JktxUtil.readInt(in, order);
            header.glFormat = JktxUtil.readInt(in, order);
            header.glInternalFormat = JktxUtil.readInt(in, order);
            header.glBaseInternalFormat = JktxUtil.readInt(in, order);
            header.pixelWidth = JktxUtil.readInt(in, order);
            header.pixelHeight = JktxUtil.readInt(in, order);
            header.pixelDepth = JktxUtil.readInt(in, order);
            header.numberOfArrayElements = JktxUtil.readInt(in, order);
            header.numberOfFaces = Math.max(1, JktxUtil.readInt(in, order));
            header.numberOfMipmapLevels = Math.max(1, JktxUtil.readInt(in, order));
            int bytesOfKeyValueData = JktxUtil.readInt(in, order);
            skip(in, bytesOfKeyValueData);

            // A cube map that is no array gives each face's size; otherwise the level's size.
            boolean sizePerFace = header.numberOfFaces == 6 && header.numberOfArrayElements == 0;
            textureData.levels = new ByteBuffer[header.numberOfMipmapLevels][header.numberOfFaces];
            for (int level = 0; level < header.numberOfMipmapLevels; level++) {
                int imageSize = JktxUtil.readInt(in, order);
                int faceSize = sizePerFace ? imageSize : imageSize / header.numberOfFaces;
                for (int face = 0; face < header.numberOfFaces; face++) {
                    ByteBuffer data = ByteBuffer.allocateDirect(faceSize).order(ByteOrder.nativeOrder());
                    JktxUtil.readFully(in, data);
                    if (order != ByteOrder.nativeOrder()) {
                        JktxUtil.swapBytes(data, header.glTypeSize);
                    }
                    textureData.levels[level][face] = data;
                    if (sizePerFace) {
                        skip(in, JktxUtil.align4(faceSize) - faceSize);
                    }
                }
                skip(in, JktxUtil.align4(imageSize) - imageSize);
            }
        } finally {
            in.close();
        }
    }

    public void write(File file) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            ByteOrder order = ByteOrder.nativeOrder();
            out.write(IDENTIFIER);
            JktxUtil.writeInt(out, order, ENDIANNESS);
            JktxUtil.writeInt(out, order, header.glType);
            JktxUtil.writeInt(out, order, header.glTypeSize);
            JktxUtil.writeInt(out, order, header.glFormat);
            JktxUtil.writeInt(out, order, header.glInternalFormat);
            JktxUtil.writeInt(out, order, header.glBaseInternalFormat);
            JktxUtil.writeInt(out, order, header.pixelWidth);
            JktxUtil.writeInt(out, order, header.pixelHeight);
            JktxUtil.writeInt(out, order, header.pixelDepth);
            JktxUtil.writeInt(out, order, header.numberOfArrayElements);
            JktxUtil.writeInt(out, order, header.numberOfFaces);
            JktxUtil.writeInt(out, order, header.numberOfMipmapLevels);
            JktxUtil.writeInt(out, order, 0);

            boolean sizePerFace = header.numberOfFaces == 6 && header.numberOfArrayElements == 0;
            for (int level = 0; level < header.numberOfMipmapLevels; level++) {
                ByteBuffer[] faces = textureData.level(level);
                int imageSize = 0;
                for (ByteBuffer face : faces) {
                    imageSize += face == null ? 0 : face.remaining();
                }
                JktxUtil.writeInt(out, order, sizePerFace ? imageSize / 6 : imageSize);
                for (ByteBuffer face : faces) {
                    if (face != null) {
                        JktxUtil.writeFully(out, face);
                        if (sizePerFace) {
                            pad(out, JktxUtil.align4(face.remaining()) - face.remaining());
                        }
                    }
                }
                pad(out, JktxUtil.align4(imageSize) - imageSize);
            }
        } finally {
            out.close();
        }
    }

    private static void skip(InputStream in, int count) throws IOException {
        if (count > 0) {
            JktxUtil.readFully(in, ByteBuffer.allocate(count));
        }
    }

    private static void pad(OutputStream out, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            out.write(0);
        }
    }

    public static class KTXHeader {
        int glType;
        int glTypeSize = 1;
        int glFormat;
        int glInternalFormat;
        int glBaseInternalFormat;
        int pixelWidth;
        int pixelHeight;
        int pixelDepth;
        int numberOfArrayElements;
        int numberOfFaces = 1;
        int numberOfMipmapLevels = 1;

        public int getGLInternalFormat() {
            return glInternalFormat;
        }

        /**
         * The width of a mipmap level: halved per level, at least 1.
         */
        public int getPixelWidth(int level) {
            return Math.max(1, pixelWidth >> level);
        }

        public int getPixelHeight(int level) {
            return Math.max(1, pixelHeight >> level);
        }

        public void setNumberOfMipmapLevels(int levels) {
            numberOfMipmapLevels = levels;
        }

        /**
         * A compressed format has no type and no format, and a type size of 1.
         */
        public void setCompressedGLFormat(int glInternalFormat, int glBaseInternalFormat) {
            this.glType = 0;
            this.glTypeSize = 1;
            this.glFormat = 0;
            this.glInternalFormat = glInternalFormat;
            this.glBaseInternalFormat = glBaseInternalFormat;
        }

        public void setDimensions(int width, int height, int depth) {
            pixelWidth = width;
            pixelHeight = height;
            pixelDepth = depth;
        }

        public void setNumberOfFaces(int faces) {
            numberOfFaces = faces;
        }
    }

    public class KTXTextureData {
        ByteBuffer[][] levels = new ByteBuffer[0][];

        public int getNumberOfMipmapLevels() {
            return levels.length;
        }

        public ByteBuffer getFace(int level, int face) {
            return levels[level][face];
        }

        /**
         * Sets face 0 of a level to the buffer's bytes from its position to its limit.
         */
        public void setMipmapLevel(int level, ByteBuffer data) {
            level(level)[0] = data;
        }

        ByteBuffer[] level(int level) {
            if (level >= levels.length) {
                levels = Arrays.copyOf(levels, level + 1);
            }
            if (levels[level] == null) {
                levels[level] = new ByteBuffer[header.numberOfFaces];
            }
            return levels[level];
        }
    }
}
