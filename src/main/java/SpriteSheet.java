/*
 * Turns a packed sprite-sheet resource into one MIDP Image per frame. The constructor reads the
 * header, palette, dimensions and per-frame records from the stream. For each frame, decodeFrame
 * rebuilds a complete indexed-colour PNG in memory and passes it to Image.createImage. The header
 * flags live in static fields, so they are shared by all sheets and hold whatever the most recent
 * constructor read; decodeFrame must run inside that constructor, which also owns rawData and
 * clears it at the end. getCached memoises sheets by normalised name and variant, and drawFrame
 * culls and draws single frames.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
   Class SpriteSheet - sprites image class
*/
public class SpriteSheet
{
   //***** Sprites image variables *****
    
   // Image offset and dimensions
   public byte[] offsetX, offsetY;
   public int width, height;
   public int frameCount;
    
   // Sprite's frame images
   public Image[] frames;
   /**
    * Little-endian 16-bit value read per non-empty frame; only the 0xFEFE marker is acted on.
    */
   public short[] frameLinks;
   
   /**
    * rawData holds a complete PNG PLTE chunk (length, type, entries, CRC) copied into every
    * frame's PNG, and processedData is its brightened copy; both exist only while the constructor
    * runs.
    */
   private byte[] rawData, processedData;
   
   /**
    * Scratch values shared by all sheets and overwritten on each drawFrame call.
    */
   private static int drawX, drawY;
   
   // shared buffer for the length of a raw frame payload
   private static byte[] lengthBuffer = new byte[4];
   
   /**
    * Set by each constructor from the header flag byte and read by decodeFrame during the same
    * load, so loading one sheet changes them for every other.
    */
   public static boolean flipX=false, flipY=false, rawPayload=false, packedNibbles=false;
   /**
    * transparencyValue is the tRNS alpha given to every palette entry after entry 0 under variant
    * bit 0x20. brightnessScale is fixed-point with 14 fraction bits: 0x6000 >> 14 gives a factor
    * of 1.5.
    */
   public static int transparencyValue=0x80, brightnessScale=0x6000;

   /**
    * Parallel arrays indexed alike: name, variant and sheet at index m form one cache entry.
    */
   public static SpriteSheet[] cachedSprites;
   public static String[] cacheNames;
   public static int[] cacheVariants;
   
   //cache initialization
   static{
      cacheNames = new String[0];
      cachedSprites = new SpriteSheet[0];
      cacheVariants = new int[0];
   }
    
   //Constructor
    public SpriteSheet(String img_path,int variant,byte[] customPalette,byte[] optimize)
    {
        //declare Local vars
        boolean useOptimization=false;
        InputStream is = null;

        // The stream is read strictly in order: header, palette, dimensions, then each frame
        // record followed by its pixel data. Any exception leaves the remaining frames null.
        try
         {
            // Open the sprite input stream
            is = img_path.getClass().getResourceAsStream(img_path);
            
            byte[] tmpHeader=new byte[4];
            //check header
            readFully(is,tmpHeader,0,0);
            // The fourth header byte carries flags: bit 0 flipX, bit 1 flipY, bit 2 optimisation,
            // bit 3 raw payload, bit 4 packed nibbles.
            if(tmpHeader[0]!='J'||tmpHeader[1]!='I'||tmpHeader[2]!='P')
            {
               if( GameScreen.debugMode ) System.out.println( "Error " + img_path + " is not a proper image file. ("+variant+")" );
               throw new Exception();
            }
            flipX = (tmpHeader[3] & 1) != 0;
            flipY = (tmpHeader[3] & 2) != 0;
            rawPayload = (tmpHeader[3] & 8) != 0;
            packedNibbles = (tmpHeader[3] & 0x10) != 0;
            
            //Check flags
            if( (tmpHeader[3] & 4) != 0 ) useOptimization = true;
            
            // Read the palette
            if(customPalette != null)
            {
               // Builds a PLTE chunk around the caller's palette. The CRC covers the type and the
               // entries, from index 4 up to 8 plus the palette length.
               rawData = new byte[4+4+customPalette.length+4];
                writeInt(rawData,0,customPalette.length);
                rawData[4] = 'P';
               rawData[5] = 'L';
               rawData[6] = 'T';
               rawData[7] = 'E';            
               System.arraycopy(customPalette,0,rawData,4+4,customPalette.length);
               writeInt(rawData,customPalette.length+4+4,crc32(rawData,4,customPalette.length+4+4));
                
                if(!useOptimization)
                {
                    // The stored palette is skipped to reach the dimensions; its count byte gives
                    // entries of 3 bytes each, 0 standing for 256 as below.
                    is.skip(4+4+((is.read() - 1 & 0xFF) + 1) * 3 + 4);    //skip the stored palette
                }
            }
            else if(!useOptimization)
            {
               // The stored count byte is followed by a whole PLTE chunk, which readFully copies
               // as-is into rawData. For example, a count of 16 gives 8 + 48 + 4 = 60 bytes.
               int colorCount = is.read();
               if(colorCount==0) colorCount = 0x100;
               rawData = new byte[4+4+(colorCount)*3+4];
                readFully(is,rawData,0,0);
            }
           
            // Read the dimensions and the number of frames
            width=is.read();
            height=is.read();
                
            // Masked so that a count byte of 0x80 or more stays positive.
            frameCount = is.read() & 0xFF;
                offsetX=new byte[frameCount];
                offsetY=new byte[frameCount];
                frameLinks=new short[frameCount];
                frames = new Image[frameCount];

            //apply brightness effect
                if( (variant & 0x40) != 0 )
               {
                  processedData = new byte[rawData.length];
                  System.arraycopy(rawData,0,processedData,0,rawData.length);
                  int len = processedData.length-3*4;
                  for(int m=0;m<len;m++)
                  {
                     // Each palette byte is scaled and clamped: at the default scale of 1.5, 100
                     // becomes 150 and 200 becomes 255. The CRC is then recomputed because the
                     // chunk bytes changed.
                     int val = (processedData[m+4+4] & 0xFF) * brightnessScale >> 14;
                     if( val > 0xFF ) val = 0xFF;
                     processedData[m+4+4] = (byte) val;
                  }
                  writeInt(processedData,4+4+len,crc32(processedData,4,4+4+len));
               }
                
            for(int m=0;m<frameCount;m++)
            {
                offsetX[m]=(byte) is.read();    
                offsetY[m]=(byte) is.read();
                int w1 = is.read();
            
                int h1 = is.read();
                
                    if(w1 > 0 && h1 > 0)   /* If its not an empty frame */
                    {
                 /**
                 Frame link value; 0xFEFE marks a frame that reuses an earlier frame
                 */
                    
                        frameLinks[m] = (short) (is.read() & 0xFF);
                        frameLinks[m] += (short) ((is.read() & 0xFF)<< 8);
                    
                // A linked frame shares the Image of an earlier index read from the stream and has
                // no pixel data of its own.
                if(frameLinks[m] == (short) 0xFEFE)
                {
                    //linked frame!
                    int linked = is.read() & 0xFF;
                    
                    frames[m] = frames[linked];
                    
                }
            
               else {   /* decoded frame */
                
                    // With an optimize list, frames not named in it are still decoded so that the
                    // stream advances past their data, then dropped.
                    boolean isAnimFrame = true;
                    if(optimize!=null){ //compare frame numbers
                    isAnimFrame = false;
                    for(int n=0;n < optimize.length;n++)
                    {
                        if(optimize[n] == m) isAnimFrame = true;
                    }
                    }
                    frames[m]=decodeFrame(is, w1, h1,customPalette,variant);                    
                    if(!isAnimFrame) frames[m] = null;
                    if(GameScreen.debugMode && frames[m]==null) System.out.println("Error creating frame "+m+" of "+img_path);
               }
                
                /* mirror the frame offsets of flipped variants, linked frames too */
                if(flipX && (variant & 1) != 0)
                {
                    // Mirrors the offset within the sheet: width 32, offset 4, frame width 10
                    // gives 32 - 4 - 10 = 18.
                    offsetX[m] = (byte) (width-offsetX[m]-w1);
                }
                if(flipY && (variant & 2) != 0)
                {
                    offsetY[m] = (byte) (height-offsetY[m]-h1);
                }
                
                
            }
            }
            
         }
            // If an error occured
        catch (Exception e)
         {
            if( GameScreen.debugMode ) System.out.println( "Error creating Jamais from "+img_path );
        }
        // The stream is closed whether or not the sheet loaded; a missing resource has none.
        try
        {
            is.close();
        }
        catch (Exception e)
        {
        }
        // Dropping these leaves decodeFrame unusable after construction.
        rawData = null;
        processedData = null;
    
    }
    
    /**
     * Big-endian, as PNG lengths and CRCs require.
     */
    private void writeInt(byte[] buffer,int pos,int value)
    {
        buffer[pos++] = (byte) (value>>24);
        buffer[pos++] = (byte) (value>>16);
        buffer[pos++] = (byte) (value>>8);
        buffer[pos] = (byte) value;
    }

    //returns CRC32
    public static final int crc32(byte[] buf,int start,int end)
    {
        // Standard CRC-32 as used by PNG, over buf[start] up to but excluding buf[end]. The
        // 256-entry table is rebuilt on every call.
        int i,k;
        
        long[] crc_table=new long[256];
        long crc,c;        
            
        for(i=0;i<256;i++)
        {
            c=i;
            for(k=8-1;k>=0;--k)
            c=(c & 1) == 0 ? c >> 1 : 0xedb88320L ^ (c >> 1);
            crc_table[i]=c;
        }
            crc=0xffffffffL;
            for(i=start;i<end;i++)
            {
            crc=crc_table[(int)(buf[i] ^ crc) & 0xff]^(crc>>8);
            }
        return (int) (crc ^ 0xffffffffL);
    }
   
    //decode frame, returns Image
    public final Image decodeFrame(InputStream is,int cWidth,int cHeight,byte[] customPalette,int variant)
    {
      Image tmp = null;
        try
        {
         // Sizes the PNG exactly. 33 bytes cover the signature (8) plus the IHDR chunk (4 + 4 + 13
         // + 4), and IEND adds 12 at the end.
         int newRGBLen = 0;
         int totalLen = 0;
         if( rawPayload )
         {
            readFully(is,lengthBuffer,0,0);
            // The raw payload length is big-endian and counts only the IDAT data bytes; its CRC
            // follows it in the stream.
            newRGBLen = (lengthBuffer[3] & 0xFF) << 0
                | (lengthBuffer[2] & 0xFF) << 8
                | (lengthBuffer[1] & 0xFF) << 16
                | (lengthBuffer[0] & 0xFF) << 24;
            totalLen = 33 + rawData.length + 4 + 4
                + newRGBLen + 4 + 4 + 4 + 4;
         }
         else
         {
            // The 7 bytes are the two-byte zlib header plus a stored-block header. Each row holds
            // one filter byte plus one index per pixel, and the two trailing 4-byte fields read
            // from the stream are followed by the IEND chunk.
            totalLen = 33 + rawData.length + 4 + 4 + 7
                + cHeight * (cWidth + 1) + 4 + 4 + 4 + 4 + 4;
         }
         // A one-entry tRNS chunk takes 13 bytes; variant 0x20 widens it to one alpha per palette
         // entry.
         if( (variant & 4) == 0 ) totalLen += 13;
         int paletteColorCount = (rawData.length - 4-4 - 4) / 3;
         if( (variant & 0x20) != 0 ) totalLen += paletteColorCount - 1;
         byte[] pngData = new byte[totalLen];
         int writePtr = 0;
            pngData[writePtr++] = (byte) 0x89;
            pngData[writePtr++] = 'P';
            pngData[writePtr++] = 'N';
            pngData[writePtr++] = 'G';
            pngData[writePtr++] = 0x0D;
            pngData[writePtr++] = 0x0A;
            pngData[writePtr++] = 0x1A;
            pngData[writePtr++] = 0x0A;
            writeInt(pngData,writePtr,13);
         writePtr += 4;
         int pos_crc = writePtr;
         pngData[writePtr++] = 'I';
         pngData[writePtr++] = 'H';
         pngData[writePtr++] = 'D';
         pngData[writePtr++] = 'R';
            writeInt(pngData,writePtr,cWidth);
            writePtr += 4;
            writeInt(pngData,writePtr,cHeight);
            writePtr += 4;
         pngData[writePtr++] = (byte) 8;
         // Bit depth 8, colour type 3 (palette-indexed), with default compression, filter and no
         // interlace.
         pngData[writePtr++] = (byte) 3;
         pngData[writePtr++] = (byte) 0;
            pngData[writePtr++] = (byte) 0;
         pngData[writePtr++] = (byte) 0;
            writeInt(pngData,writePtr,crc32(pngData,pos_crc,writePtr));
         writePtr += 4;
         if( (variant & 0x40) != 0 )
         {
            System.arraycopy(processedData,0,pngData,writePtr,processedData.length);
         }
         else
         {
            System.arraycopy(rawData,0,pngData,writePtr,rawData.length);
         }
         // processedData has the same length as rawData, so the advance is identical for both
         // branches.
         writePtr += rawData.length;
            if( (variant & 4) == 0 )
         {
            if( (variant & 0x20) != 0 )
            {
               writeInt(pngData,writePtr,paletteColorCount);
            }
            else
            {
               writeInt(pngData,writePtr,1);
            }
            writePtr += 4;
            pos_crc = writePtr;
            pngData[writePtr++] = 't';
            pngData[writePtr++] = 'R';
            pngData[writePtr++] = 'N';
            pngData[writePtr++] = 'S';
            pngData[writePtr++] = (byte) 0;
            if( (variant & 0x20) != 0 )
            {
               // Entry 0 stays fully transparent (the 0 written above), and the loop writes count
               // - 1 further alphas.
               for(int c=paletteColorCount-1-1;c>=0;c--)
               {
                  pngData[writePtr++] = (byte) transparencyValue;
               }
               writeInt(pngData,writePtr,crc32(pngData,pos_crc,writePtr));
            }
            else
            {
               // The chunk bytes never change in this branch, so its CRC is written as a constant
               // rather than computed.
               writeInt(pngData,writePtr,0x40E6D866);
            }
            writePtr += 4;
         }
         int off;
         if( !rawPayload )
         {
            // Wraps the pixels in one uncompressed (stored) deflate block. With width and height
            // read from single bytes, (w+1)*h is at most 256*255 = 65280, which fits the 16-bit
            // stored-block length.
            writeInt(pngData,writePtr,7 + cHeight * (cWidth + 1) + 4);
            writePtr += 4;
            pngData[writePtr++] = 'I';
            pngData[writePtr++] = 'D';
            pngData[writePtr++] = 'A';
            pngData[writePtr++] = 'T';
            pngData[writePtr++] = 0x78;
            pngData[writePtr++] = (byte) 0xDA;
            // 0x01 marks the final stored block. LEN and NLEN are little-endian and NLEN is the
            // ones' complement: for w=10, h=4, LEN=44 and NLEN=65491.
            pngData[writePtr++] = 0x01;
            int len = (cWidth + 1) * cHeight;
            pngData[writePtr++] = (byte) (len & 0xFF);
            pngData[writePtr++] = (byte) ((len >> 8) & 0xFF);
            len = 0xFFFF - len;
            pngData[writePtr++] = (byte) (len & 0xFF);
            pngData[writePtr++] = (byte) ((len >> 8) & 0xFF);
            if( packedNibbles )
            {
               // Reads half the bytes, then expands back to front so that no packed byte is
               // overwritten before it is read; the high nibble becomes the first index. When the
               // count is odd, the one extra byte lands at off and is replaced by the checksum
               // read there.
               int rowLen = (((cWidth+1)*cHeight)+1)/2;
               readFully(is,pngData,writePtr,rowLen);
               int readPtr = writePtr+rowLen-1;
               int writePtr_ = writePtr+rowLen*2-1;
               for(int b=rowLen-1;b>=0;b--)
               {
                  byte _val = pngData[readPtr--];
                  pngData[writePtr_--] = (byte) (_val & 0x0F);
                  pngData[writePtr_--] = (byte) ((_val >> 4) & 0x0F);
               }
            }
            else
            {
               readFully(is,pngData,writePtr,(cWidth + 1) * cHeight);
            }
            // Each flip skips the filter byte at the start of every row. X reverses the indices
            // within each row, and Y swaps whole rows from the outside in.
            int amount = 0;
            if(flipX && (variant & 1) != 0)
            {
                int p1 = writePtr+1;
               for(int by=0;by<cHeight;by++)
               {
                  int a = p1;
                  int b = p1+cWidth-1;
                  for(int n=0;n<cWidth/2;n++)
                  {
                     byte cur = pngData[a];
                     pngData[a++] = pngData[b];
                     pngData[b--] = cur;
                  }
                  p1 += cWidth+1;
               }
                // After the pixels, the stream stores 8 checksum bytes per orientation: unflipped,
                // X when flipX, Y when flipY, and XY when both. amount skips to the set matching
                // the flips applied: X only is 8, Y only is 16 when flipX (8 without), and both is
                // 24.
                amount += 8;
            }
            if(flipY && (variant & 2) != 0)
            {
                int a = writePtr+1;
               int b = writePtr+1+(cHeight-1)*(cWidth+1);
               for(int by=0;by<cHeight/2;by++)
               {
                  int a1 = a;
                  int b1 = b;
                  for(int n=0;n<cWidth;n++)
                  {
                     byte cur = pngData[a1];
                     pngData[a1++] = pngData[b1];
                     pngData[b1++] = cur;
                  }
                  a += cWidth+1;
                  b -= cWidth+1;
               }
                amount += 8;
                if(flipX) amount += 8;
            }
            off = writePtr+(cWidth+1)*cHeight;
            for(int m=0;m<amount;m++)
            {
               is.read();
            }
            readFully(is,pngData,off,4);
            off += 4;
            readFully(is,pngData,off,4);
            off += 4;
            // Skips the sets after the chosen one so that the next frame record starts in place.
            // For example, no flips on a sheet with both flags reads the first set and skips 24.
            for(int m=0;m<(flipX?8:0)+(flipY?8:0)+((flipX&&flipY)?8:0)-amount;m++)
            {
               is.read();
            }
         }
         else
         {
            writeInt(pngData,writePtr,newRGBLen);
            writePtr += 4;
            pngData[writePtr++] = (byte) 'I';
            pngData[writePtr++] = (byte) 'D';
            pngData[writePtr++] = (byte) 'A';
            pngData[writePtr++] = (byte) 'T';
            // Copies the compressed data together with its stored CRC.
            readFully(is,pngData,writePtr,newRGBLen+4);
            off = writePtr+(newRGBLen+4);
         }
         writeInt(pngData,off,0);
         off += 4;
            pngData[off++] = (byte) 'I';
            pngData[off++] = (byte) 'E';
            pngData[off++] = (byte) 'N';
            pngData[off++] = (byte) 'D';
            // IEND has no data, so its CRC is the constant written here.
            writeInt(pngData,off,0xAE426082);
                tmp = Image.createImage(pngData,0,pngData.length);
      }
        // If an error occured
        catch (Exception e) 
        {
            if( GameScreen.debugMode ) System.out.println( "Error creating Jamai!" );
        }
        
         return tmp;
    }
    
    //draw frame
    public final void drawFrame(Graphics g, int aFrame,int aX,int aY)
    {
        // Null frames come from discarded or failed decodes and are silently skipped.
        if(frames[aFrame] != null )
        {
        drawX=offsetX[aFrame];
        drawY=offsetY[aFrame];
        //Hidden Detection
        
        if(aX+drawX>=GameScreen.screenWidth) return;
        // Culls frames lying wholly off-screen. For example, aX=-20, offset 4 and width 10 gives a
        // right edge at -6, so nothing is drawn.
        if(aX+drawX+frames[aFrame].getWidth()<0) return;
      if(aY+drawY>=GameScreen.screenHeight) return;
      if(aY+drawY+frames[aFrame].getHeight()<0) return;
      
        // The offset sets the frame's top-left corner.
        g.drawImage(frames[aFrame],aX+drawX,aY+drawY,Graphics.TOP|Graphics.LEFT);
        }
    }
    
    /**
     * Only drops the cache's own references; sheets still held elsewhere stay alive.
     */
    public static final void clearCache()
    {
        cacheNames = new String[0];
        cachedSprites = new SpriteSheet[0];
        cacheVariants = new int[0];
        System.gc();
    }
    
    /**
     * Linear search keyed on the upper-cased, trimmed name plus the exact variant. A miss grows
     * every array by one and loads with no custom palette. A sheet whose load failed is still
     * stored and returned until clearCache.
     */
    public static final SpriteSheet getCached(String filename,int variant,byte[] optimize)
    {
      for(int m=0;m<cacheNames.length;m++)
      {
         if((filename.toUpperCase().trim()).compareTo(cacheNames[m])==0 && variant==cacheVariants[m])
            {
            return cachedSprites[m];
         }
      }
      
      
        //grow the cache arrays
        int cedit = cacheNames.length;
        
        String[] mnames = new String[cedit+1];
        SpriteSheet[] mvalues = new SpriteSheet[cedit+1];
        int[] mv = new int[cedit+1];
        
        try
        {
           System.arraycopy(cacheNames,0,mnames,0,cedit);
           System.arraycopy(cachedSprites,0,mvalues,0,cedit);
           System.arraycopy(cacheVariants,0,mv,0,cedit);
        }
        catch (Exception e) {
          
      if( GameScreen.debugMode ) System.out.println( "Error occured when creating Jamai cache arrays." );
        }
       
        cacheNames = mnames;
        cachedSprites = mvalues;
        cacheVariants = mv;
        //add the new entry
        cacheNames[cedit] = (filename.toUpperCase().trim());
        cacheVariants[cedit] = (variant);
       // The new entry is placed before loading, so the arrays already include it even if the
       // sheet's frames end up null.
       SpriteSheet tmp= new SpriteSheet(filename,variant,null,optimize);
            cachedSprites[cedit]=tmp;
            
      return cachedSprites[cedit];
    }
   /**
    * Reads until len bytes arrive or the stream ends. A len of 0 means the whole buffer and is
    * only meaningful with offset 0. Errors and early ends leave the buffer partly filled without
    * notice.
    */
   private static void readFully(InputStream is,byte[] buffer,int offset,int len)
   {
      try
      {
         if( len == 0 )
         {
            len = buffer.length;
         }
         while( true )
         {
            int read = is.read(buffer,offset,len);
            if( read == -1 || read == len ) break;
            offset += read;
            len -= read;
         }
      }
      catch( Exception _e )
      {
      }
   }
}
