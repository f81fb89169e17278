/*
 * Loads an image from a packed .rsp resource. It checks an 8-byte header, reads the body into a
 * buffer behind a 16-byte gap, reverses a transform on every eighth body byte, writes a fixed
 * 16-byte header into the gap and hands the buffer to Image.createImage. The buffer, read position
 * and length are instance state, so one loader must not decode two images at once.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class RspImageLoader
{
    private int pos;
    private InputStream is;
    private byte[] buf;
    private int dataLength;
    private byte[] pngHead = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};

    public RspImageLoader()
    {
        pos = 0;
    }

    /**
     * Reads four bytes at pos as an unsigned little-endian int and advances pos by 4. The first
     * byte is the low one, so the bytes 0x31, 0x2E, 0x32 and 0x30 give 0x30322E31.
     */
    private int read4Bytes()
    {
        return (buf[pos++] + 256 & 0xff) + ((buf[pos++] + 256 & 0xff) << 8) + ((buf[pos++] + 256 & 0xff) << 16) + ((buf[pos++] + 256 & 0xff) << 24);
    }

    public void reset()
    {
        pos = 0;
        buf = null;
        dataLength = 0;
    }

    /**
     * Every failure returns null: a missing resource, a wrong header value, an IO error or a
     * buffer that createImage rejects. The transform on each eighth byte from offset 16 maps a
     * stored 0 to 0 - 170 = -170, whose complement is 169, kept as the byte -87.
     */
    public Image loadImage(String fileNameString)
    {
        Image ret = null;

        int index = fileNameString.indexOf(".");
        if(index > -1)
            fileNameString = fileNameString.substring(0, index);

        try
        {
            is = this.getClass().getResourceAsStream(fileNameString + ".rsp");
            if(is == null)
            {
                System.out.println(fileNameString + ".rsp not exist!");
                return null;
            }

            buf = new byte[8];
            new DataInputStream(is).readFully(buf, 0, 8);
            pos = 0;
            int magic = read4Bytes();
            if(magic != 0x30322E31)
            {
                System.out.println("RSPacker version error.Please update your RSPacker.exe to version 1.20.");
                is.close();
                return null;
            }
            // The second header word is the body length. Adding 16 makes the body land after the
            // header slot that pngHead fills.
            dataLength = 16 + read4Bytes();

            buf = null;
            buf = new byte[dataLength];
            // A single read call may return fewer bytes than asked for, so the body is read fully.
            new DataInputStream(is).readFully(buf, 16, dataLength - 16);
            pos = 0;

            is.close();
        }
        catch (IOException e)
        {
            System.out.println("Resource() error:" + e);
            try
            {
                is.close();
            }
            catch (IOException closeError)
            {
            }
            return null;
        }

        // Undo the packer's byte scrambling and restore the PNG header
        for(int i = 16; i < dataLength; i += 8)
            buf[i] = (byte) (~(buf[i] - 170));
        // Positions 0 to 15 are never read from the resource, so their content comes only from
        // pngHead.
        for(int n = 0; n < 16; n++)
            buf[n] = pngHead[n];

        try
        {
            ret = Image.createImage(buf, 0, dataLength);
        }
        catch (Exception e)
        {
            System.out.println("Resource() error imgName=:" + fileNameString);
            e.printStackTrace();
            System.out.println("****************************");
        }
        return ret;
    }
}
