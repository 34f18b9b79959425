package nl.dalletia.haarlemtools.jgsmedia.viewer;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;

/**
 * Source of tiled images from a list of JP2 containers (or an opened CGE), addressed by one
 * absolute entity index where values >= 0 are still images and values < 0 are movie frames encoded
 * as -(frame + 1).
 */
public class GSMDSource
{
  private final byte gTonemapParameters[][] = new byte[10][256];
  private final boolean gIsWindows;
  private final GSMDLibrary gMediaLib = new GSMDLibrary();
  private final TreeMap<GSMDImageID, GSMDTiledImage> gImages = new TreeMap<>(new GSMDImageIDComparator());
  private int gTileWidth = 640;
  private int gTileHeight = 480;
  private final Map<GSMDID, GSMDWriter> gRenderQueue = Collections.synchronizedMap(new TreeMap<>(new GSMDIDComparator()));
  private final TreeSet<GSMDTileID> gFailures = new TreeSet<GSMDTileID>(new GSMDTileIDComparator());
  private int gDatabarPosition = 1;
  private boolean gForceDatabarPosition = false;
  private String gXML = "";
  private String[] gXMLs = new String[0];
  private int gJP2Result = 0;
  private int gJP2At = 10;
  private boolean gRendering = false;
  private boolean gHasErrors = false;
  private boolean gCGEOpen = false;
  private boolean gEvidenceContainerNotSigned = false;
  private String gEvidenceContainerFingerPrint = "";
  private String gEvidenceContainerFingerPrintName = "";
  private final ArrayList<JP2> gJP2s = new ArrayList<>();
  private final TreeMap<Integer, Dimension> gHighResDimensions = new TreeMap<>(new JGSMDIntegerComparator());
  private final TreeMap<Integer, Integer> gHighResDatabarHeights  = new TreeMap<>(new JGSMDIntegerComparator());
  private int gCatchcamImageCount;

  class GSMDFramePointerByReference
  {
    private final Pointer gPointer;
    private final int gSize;
    private final int gResult;
    private final int gResultAt;
    private final int gPosition;

    public GSMDFramePointerByReference(Pointer pointer, int size, int result, int resultAt, int position)
    {
      gPointer = pointer;
      gSize = size;
      gResult = result;
      gResultAt = resultAt;
      gPosition = position;
    }

    public Pointer getPointer()
    {
      return gPointer;
    }

    public int getSize()
    {
      return gSize;
    }

    public int getResult()
    {
      return gResult;
    }

    public int getResultAt()
    {
      return gResultAt;
    }

    public int getPosition()
    {
      return gPosition;
    }
  }

  public int reopen(int databarPosition) // re-applies the databar position to the already opened source
  {
    final boolean JP2Open = (gJP2s.size() > 0 && gJP2s.get(0).isOpen()) || gCGEOpen;
    // Integer.MIN_VALUE means "no forced position", and it falls back to position 1 unforced.
    final boolean reForceDatabarPosition = databarPosition != Integer.MIN_VALUE;
    final int reDatabarPosition = reForceDatabarPosition ? databarPosition : 1;

    // Nothing is re-rendered unless a container is open and the position or the forced flag really
    // changes; otherwise -13 is returned.
    if (JP2Open && (gDatabarPosition != reDatabarPosition || gForceDatabarPosition != reForceDatabarPosition))
    {
      gForceDatabarPosition = reForceDatabarPosition;
      gDatabarPosition = reDatabarPosition;
      // Rendering is stopped before the tile cache and failure set are cleared, so no writer fills
      // a tile built for the old databar position.
      stopRendering();
      clearTiles();
      gFailures.clear();
      gHasErrors = false;
      // The stored open result is replayed, so listeners see the same outcome as the first open:
      // success as 0, a non-error warning code as is, and an error as a failure.
      if (gJP2Result >= 0)
      {
        notifyOpen(null, 0, gJP2At);
      }
      else if (!isError(gJP2Result))
      {
        notifyOpen(null, gJP2Result, gJP2At);
      }
      else
      {
        notifyFailed(null, gJP2Result, gJP2At);
      }
      return gJP2Result;
    }
    else
    {
      return -13;
    }
  }

  public boolean isOpen()
  {
    if (gCGEOpen)
    {
      return true;
    }
    final JP2 jp2 = gJP2s.size() > 0 ? gJP2s.get(0) : null;
    return jp2 == null ? false : jp2.isOpen();
  }

  public boolean isRendering()
  {
    return gRendering;
  }

  public boolean hasTilesQueued()
  {
    return gRenderQueue.size() > 0;
  }

  public String getFingerPrint()
  {
    if (isOpen())
    {
      // When the evidence container is unsigned, the first JP2's own fingerprint is used instead
      // of the container's.
      if (gEvidenceContainerNotSigned)
      {
        return gJP2s.get(0).getFingerPrint();
      }
      else
      {
        return gEvidenceContainerFingerPrint;
      }
    }
    else
    {
      return "";
    }
  }

  public String getFingerPrintName()
  {
    if (isOpen())
    {
      if (gEvidenceContainerNotSigned)
      {
        return gJP2s.get(0).getFingerPrintName();
      }
      else
      {
        return gEvidenceContainerFingerPrintName;
      }
    }
    else
    {
      return "";
    }
  }

  public String getFingerPrint(final int index) // index is the absolute entity index (to JP2 images and MJPEG hybrid movies)
  {
    final Point JP2Index = getJP2Index(index);
    return (JP2Index.x >= 0 && JP2Index.x < gJP2s.size() ? gJP2s.get(JP2Index.x).getFingerPrint() : "");
  }

  public String getFingerPrintName(final int index) // index is the absolute entity index (to JP2 images and MJPEG hybrid movies)
  {
    final Point JP2Index = getJP2Index(index);
    return (JP2Index.x >= 0 && JP2Index.x < gJP2s.size() ? gJP2s.get(JP2Index.x).getFingerPrintName() : "");
  }

  public String getXML() // will return a full valid XML document with all entity's XMLs
  {
    return getXML(new int[0]); // passing empty indexes will return everything
  }

  public String getXML(final int[] indexes) // will return a full valid XML document with all entity's XMLs whose index position is found in indexes
  {
    if (!isOpen())
    {
      return "";
    }
    else if (indexes == null || indexes.length == 0)
    {
      return gXML;
    }
    else
    {
      String resultXML = "";
      boolean hasXML = false;
      final String linebreak = gIsWindows ? "\r\n" : "\n";
      final String headerPre = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak;
      final String headerPost = linebreak + "</DALLETIA>";

      for (final int index : indexes)
      {
        // Out-of-range indexes are skipped silently, and if none match, the result is an empty
        // string, not an empty document.
        if (index >= 0 && index < gXMLs.length)
        {
          if (!resultXML.isEmpty())
          {
            resultXML += linebreak;
          }

          // Each stored XML is assumed to start with exactly headerPre and end with headerPost for
          // the current platform's line break; its body is cut out and the bodies are joined under
          // one header. If a stored document is shorter than the two headers together, substring
          // throws.
          resultXML += gXMLs[index].substring(headerPre.length(), gXMLs[index].length() - headerPost.length());
          hasXML = true;
        }
      }

      if (hasXML)
      {
        resultXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak + resultXML + linebreak + "</DALLETIA>";
      }

      return resultXML;
    }
  }

  private boolean isTonemapParamsEmpty(final byte[] value)
  {
    for (final byte v : value)
    {
      if (v != 0)
      {
        return false;
      }
    }

    return true;
  }

  private boolean loadTonemapParameters(final JP2 jp2, final int index)
  {
    if (index >= 0 && index < gTonemapParameters.length)
    {
      final byte params[] = gTonemapParameters[index];
      // An all-zero parameter row counts as "no tonemap parameters", and the local pointer is
      // cleared the same way as for an out-of-range index.
      if (params != null && !isTonemapParamsEmpty(params))
      {
        try
        {
          // Native memory is held on the JP2 so it stays reachable while the writer's pointer
          // refers to it; on any failure the pointer is reset to NULL and false is returned.
          jp2.setWriterLocalTonemapParameters(new Memory(params.length));
          jp2.getWriterLocalTonemapParameters().write(0, params, 0, params.length);
          jp2.getWriterTonemapParameters().setValue(jp2.getWriterLocalTonemapParameters());
          return true;
        }
        catch (Exception ex)
        {
          jp2.setWriterLocalTonemapParameters(Pointer.NULL);
        }
      }
      else
      {
        jp2.setWriterLocalTonemapParameters(Pointer.NULL);
      }
    }
    else
    {
      jp2.setWriterLocalTonemapParameters(Pointer.NULL);
    }

    return false;
  }

  public int getTotalImageCount()
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (final JP2 jp2 : gJP2s)
    {
      result += jp2.getImageCount();
    }

    return result;
  }

  public int getCatchcamImageCount()
  {
    return gCatchcamImageCount;
  }

  public int getImageCount(final int JP2Index)
  {
    if (!isOpen())
    {
      return 0;
    }

    final JP2 jp2 = (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : null);
    return jp2 == null ? 0 : jp2.getImageCount();
  }

  public int getImageStart(final int JP2Index)
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (int i = 0, to = Math.min(JP2Index, gJP2s.size()); i < to; ++i)
    {
      final JP2 jp2 = gJP2s.get(i);
      result += jp2.getImageCount();
    }

    return result;
  }

  public int[] getImageStarts()
  {
    if (!isOpen())
    {
      return new int[0];
    }

    final ArrayList<Integer> positions = new ArrayList<>();
    int offset = 0;
    for (final JP2 jp2 : gJP2s)
    {
      // Only containers that hold frames add a start, and only their images advance the offset, so
      // image-only containers do not shift later starts.
      if (jp2.getFrameCount() > 0)
      {
        // Starts are returned in the negative entity form, -(offset + 1). With image counts {4, 0
        // frames skipped, 3} and both containers holding frames this gives {-1, -5}.
        positions.add(-(offset + 1));
        offset += jp2.getImageCount();
      }
    }

    final int[] result = new int[positions.size()];
    int index = 0;
    for (final int position : positions)
    {
      result[index] = position;
      ++index;
    }

    return result;
  }

  public int getVideoCount()
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (final JP2 jp2 : gJP2s)
    {
      if (jp2.getFrameCount() > 0)
      {
        ++result;
      }
    }

    return result;
  }

  public int getTotalFrameCount()
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (final JP2 jp2 : gJP2s)
    {
      result += jp2.getFrameCount();
    }

    return result;
  }

  public int getFrameCount(final int JP2Index)
  {
    if (!isOpen())
    {
      return 0;
    }

    final JP2 jp2 = (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : null);
    return jp2 == null ? 0 : jp2.getFrameCount();
  }

  public int[] getFrameCounts()
  {
    if (!isOpen())
    {
      return new int[0];
    }

    final int[] result = new int[gJP2s.size()];
    for (int i = 0; i < result.length; ++i)
    {
      final JP2 jp2 = gJP2s.get(i);
      result[i] = jp2.getFrameCount();
    }

    return result;
  }

  public int getVideoStart(final int JP2Index)
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (int i = 0, to = Math.min(JP2Index, gJP2s.size()); i < to; ++i)
    {
      final JP2 jp2 = gJP2s.get(i);
      result += jp2.getFrameCount();
    }

    return result;
  }

  public int[] getVideoStarts()
  {
    if (!isOpen())
    {
      return new int[0];
    }

    final ArrayList<Integer> positions = new ArrayList<>();
    int offset = 0;
    for (final JP2 jp2 : gJP2s)
    {
      if (jp2.getFrameCount() > 0)
      {
        // Same encoding as the image starts, but offsets are summed frame counts; with frame
        // counts {10, 0, 5} this yields {-1, -11}.
        positions.add(-(offset + 1));
        offset += jp2.getFrameCount();
      }
    }

    final int[] result = new int[positions.size()];
    int index = 0;
    for (final int position : positions)
    {
      result[index] = position;
      ++index;
    }

    return result;
  }

  public int getNrOfJP2sWithXML()
  {
    int nrOfXmls = 0;
    for (final String xml : gXMLs)
    {
      if (xml.length() > 0)
      {
        ++nrOfXmls;
      }
    }

    return nrOfXmls;
  }

  public Point getJP2Index(final int value)
  {
    int JP2Index = 0;
    int index, cnt, lastCount = 0;

    // Integer.MIN_VALUE is passed through as "no index" in both coordinates, so range checks on x
    // fail and lookups fall back to empty results.
    if (value == Integer.MIN_VALUE)
    {
      return new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }
    else if (value >= 0)
    {
      index = value;

      for (final JP2 jp2 : gJP2s)
      {
        cnt = jp2.getImageCount();
        // Containers with no images are skipped but still counted, so x stays the container's
        // position in the list.
        if (cnt <= 0)
        {
          ++JP2Index;
        }
        else if (getCatchcamImageCount() > 0)
        {
          return new Point(0, index);
        }
        else if (index < cnt)
        {
          return new Point(JP2Index, index);
        }
        else
        {
          ++JP2Index;
          index -= cnt;
          lastCount = cnt;
        }
      }

      // Past the end, the result points at the last container with an index beyond its count. With
      // counts {3, 2} and value 7 this gives (1, 4), not a null or a failure, so callers must
      // bounds-check y themselves.
      return new Point(JP2Index - 1, index + lastCount);
    }
    else
    {
      // Negative values address frames: -1 is frame 0, -2 is frame 1. The returned y keeps that
      // encoding, so an absolute -5 that lands as frame 1 of the second movie comes back as (1,
      // -2).
      index = -(value + 1);

      for (final JP2 jp2 : gJP2s)
      {
        cnt = jp2.getFrameCount();
        if (cnt <= 0)
        {
          ++JP2Index;
        }
        else if (index < cnt)
        {
          return new Point(JP2Index, -(index + 1));
        }
        else
        {
          ++JP2Index;
          index -= cnt;
          lastCount = cnt;
        }
      }

      // Same overflow rule for frames: the index is rebased onto the last container and stays in
      // the -(n + 1) form.
      return new Point(JP2Index - 1, -(index + lastCount + 1));
    }
  }

  private JP2 getJP2(final int JP2Index)
  {
    return (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : null);
  }

  public int getRenderedFrameCount(final int JP2Index, final int discardLevel, final int shiftLevel, final boolean tonemap)
  {
    int count = 0;

    for (int i = 0; i < getFrameCount(JP2Index); ++i)
    {
      final GSMDImageID ID = new GSMDImageID(JP2Index, -(i + 1), discardLevel, shiftLevel, tonemap);
      final GSMDTiledImage image = gImages.get(ID);
      // A missing image is treated as not rendered and is skipped, not counted. Counting stops at
      // the first incomplete frame, so only a leading run of complete frames counts.
      if (image == null)
      {
        gImages.remove(ID);
      }
      else if (image.isComplete())
      {
        ++count;
      }
      else
      {
        break;
      }
    }

    final JP2 jp2 = getJP2(JP2Index);
    final int jp2RenderedFrameCount = (jp2 == null ? 0 : jp2.getRenderedFrameCount());

    // The larger of the cached count and the container's own rendered count is reported.
    return Math.max(count, jp2RenderedFrameCount);
  }

  public int getFramePosition(final int JP2Index, final int index)
  {
    // Accepts both encodings: a negative frame index -(n + 1) is turned back into n.
    final int i = (index < 0 ? Math.abs(index) - 1 : index);
    final JP2 jp2 = getJP2(JP2Index);
    return jp2 == null ? 0 : jp2.getFramePosition(i);
  }

  public int[][] getFramePositions()
  {
    if (!isOpen())
    {
      return new int[0][];
    }

    final int[][] result = new int[gJP2s.size()][];
    for (int i = 0; i < result.length; ++i)
    {
      final JP2 jp2 = gJP2s.get(i);
      result[i] = new int[jp2.getFrameCount()];
      for (int j = 0; j < jp2.getFrameCount(); ++j)
      {
        result[i][j] = jp2.getFramePosition(j);
      }
    }

    return result;
  }

  public boolean hasDimensions(final int index, final int discardLevel)
  {
    final Point JP2Index = getJP2Index(index);
    return hasDimensions(JP2Index.x, JP2Index.y, discardLevel);
  }

  private boolean hasDimensions(final int JP2Index, final int index, final int discardLevel)
  {
    final boolean JP2Open = (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index).isOpen() : false);

    if (!JP2Open)
    {
      return false;
    }

    final GSMDImageID ID = new GSMDImageID(JP2Index, index, discardLevel, 0, false);
    final GSMDTiledImage image = gImages.get(ID);

    return image != null;
  }

  public Dimension getDimensions(final int index, final int discardLevel)
  {
    final Point JP2Index = getJP2Index(index);
    return getDimensions(JP2Index.x, JP2Index.y, discardLevel);
  }

  public Dimension getHighResDimensions(final int discardLevel)
  {
    Dimension result = gHighResDimensions.get(discardLevel);
    if (result == null)
    {
      int maxSize = 0, maxWidth = 0, maxHeight = 0, maxDBHeight = 0;
      // Only the first ten absolute indexes are probed. The winner is the largest area without the
      // databar, and width, full height and databar height are cached per discard level.
      for (int index = 0; index < 10; ++index)
      {
        final Point JP2Index = getJP2Index(index);
        final Dimension dims = getDimensions(JP2Index.x, JP2Index.y, discardLevel);
        final int dbHeight = getDatabarHeight(JP2Index.x, JP2Index.y, discardLevel);
        final int size = dims.width * (dims.height - dbHeight);
        if (size > maxSize)
        {
          maxWidth = dims.width;
          maxHeight = dims.height;
          maxDBHeight = dbHeight;
          maxSize = size;
        }
      }
      result = new Dimension(maxWidth, maxHeight);
      gHighResDimensions.put(discardLevel, result);
      gHighResDatabarHeights.put(discardLevel, maxDBHeight);
    }
    return result;
  }

  public int getHighResDatabarHeight(final int discardLevel)
  {
    getHighResDimensions(discardLevel); // fill
    // The call above guarantees an entry for this discard level, so the unboxing here does not
    // meet null.
    return gHighResDatabarHeights.get(discardLevel);
  }

  private Dimension getDimensions(final int JP2Index, final int index, final int discardLevel)
  {
    // A new empty JP2 stands in for an out-of-range index, so isOpen is false and zero dimensions
    // are returned without a null check.
    final JP2 jp2 = (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : new JP2());
    final boolean JP2Open = jp2.isOpen();
    final Pointer jp2Pointer = jp2.getJP2();
    final boolean isDCI = jp2.isDCI();

    if (!JP2Open)
    {
      return new Dimension(0, 0);
    }

    int result;
    final GSMDImageID ID = new GSMDImageID(JP2Index, index, discardLevel, 0, false);
    final GSMDTiledImage image = gImages.get(ID);

    if (image != null)
    {
      return new Dimension(image.getImageWidth(), image.getImageHeight());
    }
    else if (jp2.isMJPEG())
    {
      final GSMDFramePointerByReference[] mpegFrames = (jp2.isMJPEG() ? jp2.getFrames() : new GSMDFramePointerByReference[0]);
      final GSMDFramePointerByReference mpegFrame;
      if (index < 0)
      {
        int absIndex = Math.abs(index) - 1;
        mpegFrame = (absIndex >= 0 && absIndex < mpegFrames.length ? mpegFrames[absIndex] : null);
      }
      else
      {
        // A non-negative index has no MJPEG frame, so it falls through to the null image and
        // yields 0x0.
        mpegFrame = null;
      }
      final BufferedImage mpegFrameImage = loadBufferedImage(mpegFrame);
      if (mpegFrameImage == null)
      {
        return new Dimension(0, 0);
      }

      final IntByReference pWidth = new IntByReference(0);
      final IntByReference pHeight = new IntByReference(0);
      result = getFrameDimensions(mpegFrameImage, discardLevel, pWidth, pHeight);
      final Dimension resultDims = isError(result) ? new Dimension(0, 0) : new Dimension(pWidth.getValue(), pHeight.getValue());

      if (gMediaLib == null || result < 0)
      {
        // A failed lookup is still cached as a zero-sized image, so later calls return 0x0 from
        // the cache instead of retrying the library.
        gImages.put(ID, new GSMDTiledImage(JP2Index, index, discardLevel, 0, false, 0, 0, gTileWidth, gTileHeight));
        result = result < 0 ? result : 0;
        // Only codes in these ranges are reported as errors. They come back as Dimension(code, 5),
        // with the code in width and 5 as the error marker in height, and gHasErrors is set. Other
        // negative codes give a plain 0x0.
        if ((result < -10 && result > -719133000) || result <= -719134600 && result > -719134604 || result < -719134620)
        {
          gHasErrors = true;
          return new Dimension(result, 5);
        }
        else
        {
          return new Dimension(0, 0);
        }
      }

      gImages.put(ID, new GSMDTiledImage(JP2Index, index, discardLevel, 0, false, resultDims.width, resultDims.height, gTileWidth, gTileHeight));

      return resultDims;
    }
    else
    {
      // prepare
      final IntByReference pLeft = new IntByReference(0);
      final IntByReference pTop = new IntByReference(0);
      final IntByReference pWidth = new IntByReference(0);
      final IntByReference pHeight = new IntByReference(0);
      final IntByReference pPalette = new IntByReference(0);
      final IntByReference pAlpha = new IntByReference(0);
      final IntByReference pDuration = new IntByReference(0);
      final IntByReference pPageIndex = new IntByReference(0);
      final IntByReference pIndex = new IntByReference(0);
      final IntByReference pIsFrame = new IntByReference(0);
      final DoubleByReference pScaleX = new DoubleByReference(0.0);
      final DoubleByReference pScaleY = new DoubleByReference(0.0);
      final PointerByReference pIProperty = new PointerByReference(Pointer.NULL);

      // get frame / image indices
      result = getIndices(jp2Pointer, isDCI, index, pPageIndex, pIndex, pIsFrame);
      if (result < 0)
      {
        // Same error classification as below, but nothing is cached, because the indices could not
        // be resolved.
        if ((result < -10 && result > -719133000) || result <= -719134600 && result > -719134604 || result < -719134620)
        {
          gHasErrors = true;
          return new Dimension(result, 5);
        }
        else
        {
          return new Dimension(0, 0);
        }
      }

      // For still images the writer's duration is reset. For frames the placement, scale and
      // property outputs are reset, so values left over from the other kind of entry are not
      // reused.
      if (pIsFrame.getValue() == 0)
      {
        result = getImageDimensions(jp2Pointer, isDCI, pPageIndex.getValue(), pIndex.getValue(), discardLevel, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProperty);
        jp2.getWriterDuration().setValue(0);
      }
      else
      {
        result = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2Pointer, pIndex.getValue(), discardLevel, pWidth, pHeight, pPalette, pDuration);
        jp2.getWriterLeft().setValue(0);
        jp2.getWriterTop().setValue(0);
        jp2.getWriterScaleX().setValue(0.0);
        jp2.getWriterScaleY().setValue(0.0);
        jp2.getWriterIProperty().setValue(Pointer.NULL);
      }

      if (gMediaLib == null || result < 0)
      {
        gImages.put(ID, new GSMDTiledImage(JP2Index, index, discardLevel, 0, false, 0, 0, gTileWidth, gTileHeight));
        result = result < 0 ? result : 0;
        if ((result < -10 && result > -719133000) || result <= -719134600 && result > -719134604 || result < -719134620)
        {
          gHasErrors = true;
          return new Dimension(result, 5);
        }
        else
        {
          return new Dimension(0, 0);
        }
      }

      final Dimension dim = new Dimension(pWidth.getValue(), pHeight.getValue());
      // Dimensions are cached under shift level 0 without tonemap, the same key that hasDimensions
      // looks up.
      gImages.put(ID, new GSMDTiledImage(JP2Index, index, discardLevel, 0, false, dim.width, dim.height, gTileWidth, gTileHeight));

      return dim;
    }
  }

  public boolean hasErrors()
  {
    return gHasErrors;
  }

  public int saveAs(File f, final int index, final int discardLevel, final int shiftLevel, final boolean tonemap)
  {
    final Point JP2Index = getJP2Index(index);
    return saveAs(f, JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap);
  }

}
