import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game utilities
 */
public final class GameUtils {
    // Singleton instance
    public static GameUtils instance;
    
    private static Random random = new Random();
    private static int[] sinTable;
    
    static long endTime;
    static long elapsedTime;
    static long startTime;
    static boolean opaqueCopy = false;
    static { 
        // Initialize GameUtils static fields
        elapsedTime = 0L;
        startTime = 0L;
        endTime = 0L;
    }

    /**
     * Counts bytes by reading one at a time. size starts at -1 so the final end-of-stream read is
     * not counted. A missing stream or any error gives -1; an empty resource gives 0.
     */
    private int getResourceSize(String resourcePath) {
        try {
            java.io.InputStream inputStream;
            inputStream = this.getClass().getResourceAsStream(resourcePath);
            if (inputStream == null) {
                return -1;
            }
            int data = 0;
            int size = -1;
            while (data != -1) {
                data = inputStream.read();
                size++;
            }
            inputStream.close();
            return size;
        }
        catch (Exception e) {
            return -1;
        }
    }
    /**
     * Only meaningful after markStart and then markEnd.
     */
    public static final void updateElapsed() {
        elapsedTime = endTime - startTime;
    }

    public static final void copyChars(char[] destination, char[] source, int count) {
        // Simple char array copy - equivalent to System.arraycopy
        for (int index = 0; index < count; index++) {
            destination[index] = source[index];
        }
    }

    public GameUtils() {

    }

    public static final void markEnd() {
        endTime = System.currentTimeMillis();
    }

    public static final int getElapsedInt() {
        return (int) elapsedTime;
    }

    /**
     * Every resource path gets this form, not only images: "sin_table" becomes "/sin_table.png".
     */
    public static final String getImagePath(String imageName) {
        String imagePath = "/" + imageName + ".png";
        return imagePath;
    }

    /**
     * Loads image from resources and adds to the arrays
     * @param image The image array
     * @param array The image sizes array
     * @param index The index to add the image at
     * @param s The image name in resources
     * @return true if success, false on failure
     */
    public static final boolean loadImage(Image[] image, int[][] array, int index, String s) {
        String imagePath = getImagePath(s);
        try {
            Image loadedImage = null;
            try {
                loadedImage = Image.createImage(imagePath);
            } catch (Exception e) {
                // Try jpg extension
                String jpgPath = imagePath.substring(0, imagePath.length() - 3) + "jpg";
                loadedImage = Image.createImage(jpgPath);
            }

            // opaqueCopy is a one-shot request. It is cleared after each load that returns, so it
            // must be set right before the call it applies to.
            if (opaqueCopy && GameCanvas2.opaqueImages) {
                // Copy the image into a mutable image over a black background
                image[index] = Image.createImage(loadedImage.getWidth(), loadedImage.getHeight());
                Graphics g = image[index].getGraphics();
                g.setColor(0x000000);
                g.fillRect(0, 0, loadedImage.getWidth(), loadedImage.getHeight());
                g.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                // Normal rendering
                image[index] = loadedImage;
            }
            
            // An existing row is reused. Columns 2..5 are zeroed; columns 4 and 5 are the divisors
            // read by normalizeSize, where 0 means no division.
            if (array[index] == null) {
                array[index] = new int[6];
            }
            array[index][0] = image[index].getWidth();
            array[index][1] = image[index].getHeight();
            array[index][2] = 0;
            array[index][3] = 0;
            array[index][4] = 0;
            array[index][5] = 0;
        } catch (IOException e) {
            image[index] = null;
            opaqueCopy = false;
            return false;
        }
        opaqueCopy = false;
        return true;
    }

    /**
     * Loads a byte array from resources
     * @param s The name of the resource
     * @return The byte array
     */
    public final byte[] loadBytes(String s) {
        return loadResource(s, -1);
    }

    public final String decodeText(String s) {
        // Bytes 192..255 move up by 848, e.g. 192 -> 1040, and BitmapFont.charIndex moves them
        // back. ASCII capitals become lowercase. All other bytes keep their value.
        byte[] byteArr1 = this.loadBytes(s);
        char[] tempArr = new char[byteArr1.length];

        for (int i = 0; i < byteArr1.length; i++) {
            int unsignedByte = byteArr1[i];
            if (unsignedByte < 0) {
                unsignedByte += 256;
            }

            int charVal = unsignedByte;
            // Windows-1251 Cyrillic to Unicode Cyrillic
            if (unsignedByte >= 192 && unsignedByte <= 255) {
                charVal += 848;
            }
            // ASCII uppercase to lowercase conversion
            if (charVal >= 65 && charVal <= 90) {
                charVal += 32;
            }

            tempArr[i] = (char) charVal;
        }

        String text = null;
        try {
            text = new String(tempArr);
        } catch (Exception e) {
            text = null;
        }
        return text;
    }

    /**
     * '=' and '\r' each end a cell; '\n' ends a row. Text between the last cell end and '\n' is
     * dropped, so each row needs a closing '\r' or '='. Example: "a=b\r\nc\r\n" gives
     * {{"a","b"},{"c"},{}}.
     */
    public final String[][] splitTable(String s) {
        byte[] byteArr = this.loadBytes(s);
        char[] tempArr = new char[byteArr.length];

        for (int i = 0; i < byteArr.length; i++) {
            int unsignedByte = byteArr[i];
            if (unsignedByte < 0) {
                unsignedByte += 256;
            }

            int charVal = unsignedByte;

            // Windows-1251 Cyrillic to Unicode Cyrillic
            if (unsignedByte >= 192 && unsignedByte <= 255) {
                charVal += 848;
            }

            // ASCII uppercase to lowercase conversion
            if (charVal >= 65 && charVal <= 90) {
                charVal += 32;
            }

            tempArr[i] = (char) charVal;
        }

        // parsing the table
        String[][] tableData = new String[byteArr.length][];
        // Rows are sized to the byte count, which no row's cell count can exceed.
        tableData[0] = new String[byteArr.length];
        int[] counterArr = new int[byteArr.length];

        int rowIndex = 0;
        int cellIndex = 0;
        int startIdx = 0;

        for (int i = 0; i < byteArr.length; i++) {
            if (tempArr[i] == '=' || tempArr[i] == '\r') {
                tableData[rowIndex][cellIndex] = new String();

                for (int j = startIdx; j < i; j++) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(tableData[rowIndex][cellIndex]);
                    sb.append(tempArr[j]);
                    tableData[rowIndex][cellIndex] = sb.toString();
                }

                startIdx = i + 1;
                cellIndex++;
            }

            // end of the line
            if (tempArr[i] == '\n') {
                counterArr[rowIndex] = cellIndex;
                rowIndex++;
                cellIndex = 0;
                tableData[rowIndex] = new String[byteArr.length];
                startIdx = i + 1;
            }
        }

        // The final row is kept even when it is empty, so a trailing '\n' adds an empty last row.
        counterArr[rowIndex] = cellIndex;
        rowIndex++;

        String[][] result = new String[rowIndex][];
        for (int i = 0; i < rowIndex; i++) {
            result[i] = new String[counterArr[i]];
            System.arraycopy(tableData[i], 0, result[i], 0, counterArr[i]);
        }

        return result;
    }

    /**
     * Loads the 90-entry fixed-point sine table
     * @param s The table name
     * @return The sine table
     */
    private final int[] loadSinTable(String s) {
        int[] result = new int[90];
        byte[] byteArr = new byte[2];

        try {
            InputStream inputStream = this.getClass().getResourceAsStream(getImagePath(s));
            for (int i = 0; i < 90; i++) {
                if (inputStream.read(byteArr, 0, 2) == -1) {
                    break;
                }
                result[i] = (0xFF & byteArr[1]) + ((0xFF & byteArr[0]) << 8);
            }
            inputStream.close();
        } catch (Exception e) {
            // handle exception
        }

        return result;
    }

    /**
     * Loads a resource as a byte array
     * @param s The name of the resource
     * @param byteCount The number of bytes to read (-1 for size of resource)
     * @return The resource as a byte array
     */
    protected final byte[] loadResource(String s, int byteCount) {
        byte[] byteArr = null;

        String imagePath = getImagePath(s);

        // Determine the size of the data
        if (byteCount < 0) {
            byteCount = getResourceSize(imagePath);
        }

        if (byteCount <= 0) {
            return null;
        }

        try {
            // Check if running on Nokia device
            Class.forName("com.nokia.mid.ui.FullCanvas");
            byteArr = readBytes(imagePath, byteCount);
        } catch (Exception e) {
            byteArr = new byte[byteCount];
            try {
                InputStream inputStream = this.getClass().getResourceAsStream(imagePath);
                new DataInputStream(inputStream).readFully(byteArr);
                inputStream.close();
            } catch (Exception e1) {
                // handle exception
            }
        }

        return byteArr;
    }

    /**
     * XORs byte i with (seed + i) truncated to a byte, wrapping past 127 to -128. Example: seed 5
     * gives keys 5, 6, 7, ... The loop uses byteCount as given, so pass the real length.
     */
    protected final byte[] loadXorBytes(String s, int byteCount, int seed) {
        byte key = (byte) seed;
        byte[] arr = loadResource(s, byteCount);
        for (int i = 0; i < byteCount; i++) {
            arr[i] ^= key;
            key++;
        }
        return arr;
    }

    /**
     * read may return fewer bytes than asked, so this loops until the array is full or the stream
     * ends. A missing resource gives an all-zero array.
     */
    private final byte[] readBytes(String s, int byteCount) {
        byte[] array = new byte[byteCount];

        try {
            InputStream inputStream = this.getClass().getResourceAsStream(s);
            if (inputStream == null) {
                return array;
            }

            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int bytesRead = 0;

            int chunk;
            do {
                chunk = dataInputStream.read(array, bytesRead, array.length - bytesRead);
                bytesRead += chunk;
            } while (chunk != -1 && bytesRead < array.length);

            dataInputStream.close();
        } catch (Exception ex) {
            // handle exception
        }

        return array;
    }

    /**
     * Reads an unsigned short from a byte array
     * @param data The byte array
     * @param offset The offset in the byte array
     * @return The unsigned short value
     */
    public static final int readUnsignedShort(byte[] data, int offset) {
        int val1 = data[offset++];
        if (val1 < 0) {
            val1 += 256;
        }

        int val2 = data[offset];
        if (val2 < 0) {
            val2 += 256;
        }

        return (val1 << 8) + val2;
    }

    /**
     * Reads the first record of a record store
     * @param storeName The name of the record store
     * @param dataBuffer The buffer to read data into
     * @return true if successful, false otherwise
     */
    public static final boolean readRecord(String storeName, byte[] dataBuffer) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, dataBuffer, 0);
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.closeRecordStore();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Wraps text into lines by width
     * @param text The text to wrap
     * @param font The font to use
     * @param width The maximum width of the text
     * @param wrapByChar Whether lines longer than the width are broken (otherwise only at line breaks)
     * @return Array of text lines
     */
    public static final String[] wrapText(String text, BitmapFont font, int width, boolean wrapByChar) {
        int textLength = text.length();
        // The end of the text counts as a final line break
        String[] textLines = new String[textLength + 1];
        int lineCount = 0;
        int wordWidth = 0;
        int currentOffset = 0;
        int currentLineWidth = 0;
        int afterBreak = 0;
        int charIndex = 0;
        int nextLineStart = 1;
        int lineChars = 0;

        for (charIndex = 0; charIndex < textLength + 1; charIndex++) {
            char c = (charIndex >= textLength) ? '\n' : text.charAt(charIndex);
            int charWidth = font.charAdvance(c);

            if (c != '\n' && c != '\r') {
                wordWidth += charWidth;
                currentLineWidth += charWidth;
            }

            switch (c) {
                case '\n':
                case '\r':
                    nextLineStart = charIndex;
                    wordWidth = 0;
                    currentLineWidth = width + 1;

                    if (charIndex < textLength) {
                        if (++charIndex < textLength) {
                            char nextChar = text.charAt(charIndex);
                            // A CR LF or LF CR pair is consumed as one break. Two equal chars
                            // count as two breaks.
                            if ((nextChar == '\n' || nextChar == '\r') && nextChar != c) {
                                charIndex++;
                            }
                        }
                        afterBreak = charIndex;
                        // Steps back so the loop's increment lands on the first char after the
                        // break.
                        charIndex--;
                    } else {
                        afterBreak = textLength;
                    }
                    c = '\n';
                    break;

                case ' ':
                    nextLineStart = charIndex + 1;
                    wordWidth = 0;
                    break;
            }

            if ((currentLineWidth > width && wrapByChar) || c == '\n') {
                // With no space since the line start, the cut falls after the chars counted so
                // far. The char that overflowed is not among them and opens the next line.
                if (nextLineStart == currentOffset && lineChars > 0) {
                    nextLineStart = currentOffset + lineChars;
                }
                if (nextLineStart > currentOffset) {
                    textLines[lineCount] = text.substring(currentOffset, nextLineStart);
                } else {
                    textLines[lineCount] = "";
                }
                currentOffset = nextLineStart;
                // Skips the break chars so they appear in no line.
                if (nextLineStart < afterBreak) {
                    currentOffset = afterBreak;
                }
                nextLineStart = currentOffset;
                // The partial word after the last space carries its width into the new line.
                currentLineWidth = wordWidth;
                wordWidth = 0;
                lineChars = 0;
                lineCount++;
            } else {
                lineChars++;
            }
        }

        String[] result = new String[lineCount];
        System.arraycopy(textLines, 0, result, 0, lineCount);
        return result;
    }

    /**
     * Calculates sine value of an angle
     * @param angle The angle in degrees
     * @param scale The scale factor
     * @return The sine value scaled by scale factor
     */
    public static int mulSin(int angle, int scale) {
        int normalizedAngle = angle;
        for (; normalizedAngle < 0; normalizedAngle += 360) {
            // handle negative angles
        }
        for (; normalizedAngle >= 360; normalizedAngle -= 360) {
            // normalize large angles
        }

        if (normalizedAngle == 0 || normalizedAngle == 180 || normalizedAngle == 360) {
            return 0;
        }

        int sinIndex = normalizedAngle - 1;
        int multiplier = 1;

        if (normalizedAngle >= 90 && normalizedAngle < 180) {
            sinIndex = 89 - (normalizedAngle - 90);
            multiplier = 1;
        } else if (normalizedAngle > 180 && normalizedAngle <= 270) {
            sinIndex = normalizedAngle - 181;
            multiplier = -1;
        } else if (normalizedAngle > 270 && normalizedAngle < 360) {
            sinIndex = 89 - (normalizedAngle - 270);
            multiplier = -1;
        }

        return multiplier * (int) (((long) scale * sinTable[sinIndex]) >> 16);
    }

    /**
     * Generates random integer
     * @param max The maximum value (exclusive)
     * @return Random integer from 0 to max-1
     */
    static final int randomInt(int max) {
        int randomValue = Math.abs(random.nextInt() % max);
        if (randomValue >= max && max > 0) {
            randomValue = max - 1;
        }
        return randomValue;
    }
    
    /**
     * Divides the stored width and height by the divisors in columns 4 and 5, when non-zero.
     * @param sizeData The image size array
     * @param recordIndex The index to normalize
     */
    public static final void normalizeSize(int[][] sizeData, int recordIndex) {
        // Integer division truncates: width 100 with divisor 3 becomes 33. Running this twice on a
        // row divides twice.
        if (sizeData[recordIndex][4] != 0) {
            sizeData[recordIndex][0] /= sizeData[recordIndex][4];
        }
        if (sizeData[recordIndex][5] != 0) {
            sizeData[recordIndex][1] /= sizeData[recordIndex][5];
        }
    }
    
    /**
     * endIndex is exclusive.
     */
    public static final void normalizeRange(int[][] sizeData, int startIndex, int endIndex) {
        for (int i = startIndex; i < endIndex; i++) {
            normalizeSize(sizeData, i);
        }
    }

    /**
     * Writes an unsigned short to a byte array
     * @param value The value to write
     * @param data The byte array
     * @param offset The offset in the byte array
     * @return The new offset
     */
    public static final int writeUnsignedShort(int value, byte[] data, int offset) {
        int unsigned = value;
        if (value < 0) {
            unsigned = 65536 + value;
        }
        int high = unsigned >> 8;
        int low = unsigned - (high << 8);
        data[offset++] = (byte) high;
        data[offset++] = (byte) low;
        return offset;
    }

    /**
     * Replaces the contents of a record store with a single record
     * @param storeName The name of the record store
     * @param dataBuffer The buffer containing data to write
     */
    public static final void writeRecord(String storeName, byte[] dataBuffer) {
        if (dataBuffer == null) {
            return;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            // An existing store is closed, deleted and recreated so the new data is its only
            // record and gets id 1, the id readRecord reads.
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                String[] recordStores = RecordStore.listRecordStores();
                if (recordStores != null) {
                    RecordStore.deleteRecordStore(storeName);
                }
                recordStore = RecordStore.openRecordStore(storeName, true);
            }
            recordStore.addRecord(dataBuffer, 0, dataBuffer.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Ignore exceptions during record store operations, but leave the store closed
            try {
                // If opening failed, recordStore is still null, and the resulting exception is
                // swallowed here too.
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Must run before anything uses instance or mulSin.
     */
    public static final void init() {
        instance = new GameUtils();
        sinTable = instance.loadSinTable("sin_table");
    }

    /**
     * Marks the start of a frame
     */
    public static final void markStart() {
        startTime = System.currentTimeMillis();
    }
}
