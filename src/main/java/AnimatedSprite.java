import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite
{
	/// Pool of available animated sprites
	private static ObjectPool pool = new ObjectPool(new AnimatedSprite(),10,10);

	/// All frame data of animations
	private static byte[][][] frameData;
	/// All frame block data of animations
	private static byte[][][] blockData;

	/// Current animation
	protected int sequence;
	/// Position and size of the sprite on screen
	private short[] bounds;
	/// Current frame (frame index divided by 4)
	private int frame;
	/// Current position
	private int position;
	/// Timer to track animation speed of current frame
	private int timer;
	/// Sub-index of current frame (frame index modulo 4)
	private int subFrame;
	/// State flags
	private int flags;
    /// Animation data of current frame
	private byte[] sequenceData;

    /// Offset to animation data of current frame
	private int dataOffset;

	/// Index of image set being used in cache
	private int cacheIndex;
	/// Current images of this animated sprite
	private Image[] images;
	/// Viewport
	private static short[] viewport;


	/// Images needed for animations
	private static Image[][] imageCache;

	/// Keys of the cached image sets
	private static long[] cacheKeys;
	private static byte[] cacheRefCounts;

	/// Set when the animation has run past its first or last frame
	public boolean wrapped;

	/// Current frame delay
	private int delay;
	/// Current frame delay timer
	private int delayCounter;
	/// Current animation speed
	private int speed;
	/// Last frame number of current animation
	private int lastFrame;

	/// Data about frames in sets
	private static short[][] frameInfo;
	/// Array of parts of all frames (to compose them to one image)
	private static short[][] partInfo;

	/// Mapping of frame part flip value to flip/rotation manipulation value
	static int[] transformTable = {0,DirectGraphics.FLIP_VERTICAL,DirectGraphics.FLIP_HORIZONTAL,
		DirectGraphics.ROTATE_270,DirectGraphics.ROTATE_180,DirectGraphics.ROTATE_90,
		DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270,DirectGraphics.FLIP_VERTICAL|DirectGraphics.ROTATE_270};
	/// All images sizes of animations
	private static short[][] imageSizes;
	/// Current visible parts of current frame
	private byte[] visibleParts;

    // Current active part types for current frame
	private byte activeCount;
	private byte[] activeTypes;

	/// Speed ratio
	private int speedNumerator;
	private int speedDenominator;



	/// Constructor
	protected AnimatedSprite()
	{
		speedNumerator = 1;
		speedDenominator = 1;
		bounds = new short[4];
		// The first instance, which is the pool's prototype, allocates the shared tables for 22
		// sets with 8 cache slots each.
		if (blockData == null) {
			blockData = new byte[22][][];
			frameData = new byte[22][][];
			frameInfo = new short[22][];
			partInfo = new short[22][];
			imageCache = new Image[8*22][];
			cacheKeys = new long[8*22];
			for (int n = 0; n < 8*22; n++) cacheKeys[n] = -1;
			cacheRefCounts = new byte[8*22];
			imageSizes = new short[22][];
		}
	}

	/// Creates a new animated sprite, which reuses the same animation data
	public final Sprite createCopy()
	{
		return new AnimatedSprite();
	}

	/// Updates aninmated sprite's bounds
	private void updateBounds()
	{
		// Header bytes 2 and 3 are read unsigned, giving sizes of 0..255.
		bounds[2] = (short)(sequenceData[2]&0xFF);
		bounds[3] = (short)(sequenceData[3]&0xFF);
	}

	private void rebuildVisibleParts()
	{
		// Calculate current frame index
		int index = 4*frame+subFrame;
		// Frame data is indexed by 4 * frame + subFrame.
		sequenceData = frameData[sequence][index];

		// Gather any active part types
		int count = 0;
		byte[] visible = new byte[sequenceData[4]];
		for (byte part=0;part<sequenceData[4];part++)
		{
            // Parts without type are always drawn
			if (sequenceData[part+6] == 0x00) {
				visible[count++] = part;
				continue;
			}
			// Check if part is visible
			for (int k=0;k<activeCount;k++) {
				if (sequenceData[part+6] == activeTypes[k]) {
					visible[count++] = part;
					k = activeCount;
				}
			}
		}
		visibleParts = new byte[count];
		System.arraycopy(visible,0,visibleParts,0,count);
	}

	private void loadFrameImages(byte[] partBlocks, long key)
	{
		byte i = (byte)sequence;
		int first = 1; // first keyed cache slot and first block type

		short imageCount = frameInfo[i][2];
		short imageStaticCount = frameInfo[i][3];

		int cacheIdx;
		images = new Image[imageCount];

		// Determine cache index
		if (key != -1)
		{
			int unusedIdx = -1;
			// Slot i<<3 holds the static images of this set. Slots 1..7 after it hold keyed sets,
			// so at most 7 keys are cached per set, and an eighth key gets index -1 and its images
			// are not cached.
			for (cacheIdx=(i<<3)+first;;cacheIdx++)
			{
				// Key not cached yet: claim the first free slot (if any)
				if (cacheIdx >= ((i+1)<<3)) {
					if (unusedIdx != -1) cacheKeys[unusedIdx] = key;
					cacheIdx = unusedIdx;
					break;
				}
				if (cacheKeys[cacheIdx] == key) break;
				if (unusedIdx == -1 && cacheKeys[cacheIdx] == -1) unusedIdx = cacheIdx;
			}
		}
		else cacheIdx = i<<3;
		this.cacheIndex = cacheIdx;
		if (cacheIdx != -1)
		{
			cacheRefCounts[cacheIdx]++;
			if (imageCache[cacheIdx] == null) imageCache[cacheIdx] = new Image[imageCount];
		}
		// The static slot is created even when this sprite uses a keyed slot, because static
		// images always come from it.
		if (imageCache[i<<3] == null) {
			imageCache[i<<3] = new Image[imageCount];
		}
		// Record which images need to be updated
		short[] changedImgs = new short[imageCount];
		short[][] changedBlocks = new short[imageCount][2];
		for (int k=0;k<imageCount;k++) changedImgs[k] = -1;
		byte[] changedBlockTypes;
		if (partBlocks == null) {
			// Without partBlocks, every block type from first up to frameInfo[i][1] - 1 is
			// loaded.
			changedBlockTypes = new byte[frameInfo[i][1]-first];
			for (byte k=0;k<changedBlockTypes.length;k++) changedBlockTypes[k] = (byte)(k+first);
		} else changedBlockTypes = partBlocks;
		for (short k=0;k<imageCount;k++) {
			// The extra pass with type1 = 0 also marks untyped images, so they are loaded whatever
			// blocks are passed.
			for (int type=0;type<=changedBlockTypes.length;type++) {
				byte type1 = (type==changedBlockTypes.length) ? 0x00 : changedBlockTypes[type];
				if (frameInfo[i][k+4] == type1)
				{
					changedImgs[k] = k;
					changedBlocks[k][0] = k;
					changedBlocks[k][1] = 0;
					// Set static images
					if (k < imageStaticCount) images[k] = imageCache[i<<3][k];
					else if (cacheIdx != -1) images[k] = imageCache[cacheIdx][k];
					// Exit loop (and select next block)
					type = changedBlockTypes.length;
				}
			}
		}
		Engine.loadImages(i, images, changedImgs, changedBlocks, key, false); // Updates animation images
		// Store images in cache
		for (int k=0;k<imageStaticCount;k++) {
			// Only images that were loaded are stored, so entries already cached are kept.
			if (images[k] != null) imageCache[i<<3][k] = images[k];
		}
		for (int k=imageStaticCount;k<imageCount;k++) {
			if (cacheIdx != -1 && images[k] != null) imageCache[cacheIdx][k] = images[k];
		}
		// Store image sizes
		if (imageSizes[i] == null) imageSizes[i] = new short[imageCount<<1];
		for (int k=0;k<imageCount;k++) {
			if (images[k] != null) {
				imageSizes[i][k<<1] = (short)images[k].getWidth();
				imageSizes[i][(k<<1)+1] = (short)images[k].getHeight();
			}
		}
	}

	/**
	 * Turns flip bits from the file into a 0..7 index for transformTable. Unknown values become 0.
	 */
	static byte encodeFlip(int value)
	{
		switch (value) {
			case 0x01:
				return 0x01;
			case 0x02:
				return 0x02;
			case 0x04:
				return 0x03;
			case 0x08:
				return 0x04;
			case 0x10:
				return 0x05;
			case 0x05:
				return 0x06;
			case 0x06:
				return 0x07;
			default:
		}
		return 0x00;
	}

	public static AnimatedSprite createSprite(int animNo)
	{
		return loadSprite(animNo,null,-1);
	}

	public static AnimatedSprite loadSprite(int seq, byte[] partBlocks, long key)
	{
		// Cache viewport
		if (viewport == null) viewport = new short[]{0,0,176,208};
		// Check sequence
		if (seq == -1) return null;
		// Create a new animation and work out where to insert it
		AnimatedSprite anim = (AnimatedSprite)pool.acquire();
		anim.sequence = seq;
		anim.frame = 0;
		anim.position = 0;
		anim.dataOffset = 0;
		anim.timer = 0;
		anim.subFrame = 0;
		anim.flags = 0;
		anim.speed = 100;
		anim.delay = 0;
		anim.delayCounter = 0;
		anim.lastFrame = 0;
		// Set up frame data if none exists
		if (frameData[seq] == null) {
			int lastResult = 0;
			try {
				// Read data block-by-block
				byte[] data;
				// Every set from 1 to 21 is read in one go. Reading stops at the first missing
				// resource or at a set whose spec bit 0 is set, and read errors are swallowed,
				// leaving sets already read in place.
				for (int i=1;i<22;i++)
				{
					// Load sprite
					DataInputStream stream = null;
					try {
						stream = GameCanvas.openResource("s"+i);
					} catch (Exception ex) {
						// End of data
						break;
					}
					// Read specifications (bit 0 set ends loading)
					int specs = stream.readUnsignedByte();
					if ((specs&0x01) == 0x01)
					{
						stream.close();
						break;
					}
					int framePartCount = stream.readUnsignedByte();
					int frameTypeCount = stream.readUnsignedByte();
					int frameImageCount = stream.readUnsignedByte();
					int frameImageStaticCount = stream.readUnsignedByte();
					frameInfo[i] = new short[frameImageCount+4];
					frameInfo[i][0] = (short)framePartCount;
					frameInfo[i][1] = (short)frameTypeCount;
					frameInfo[i][2] = (short)frameImageCount;
					frameInfo[i][3] = (short)frameImageStaticCount;
					// Read frame parts
					partInfo[i] = new short[framePartCount*5];
					for (int k=0;k<frameImageCount;k++)
					{
						int partCount = stream.readUnsignedByte();
						frameInfo[i][k+4] = (short)stream.readUnsignedByte();
						for (int l=0;l<partCount;l++)
						{
							// Read rectangle and copy data
							int partPos = stream.readUnsignedByte()*5;
							partInfo[i][partPos++] = (short)k; // Save frame offset
							for (int r=1;r<5;r++) partInfo[i][partPos++] = stream.readShort();
						}
					}
					// Read frames
					int frameCount = stream.readUnsignedByte();
					frameData[i] = new byte[frameCount][];
					for (int k=0;k<frameCount;k++)
					{
						// Read specifications
						byte[] specData = new byte[6];

						for (int b=0;b<4;b++) specData[b] = stream.readByte();
						// Read frame parts
						data = new byte[stream.readUnsignedByte()];
						for (int b=0;b<data.length;b++) data[b] = stream.readByte();
						// Read blocks
						int blockCount = stream.readUnsignedByte();

						specData[4] = (byte)data.length;
						specData[5] = (byte)blockCount;
						// Set up frame
						frameData[i][k] = new byte[6+data.length+blockCount*(1+(data.length<<2))];
						System.arraycopy(specData,0,frameData[i][k],0,6);
						System.arraycopy(data,0,frameData[i][k],6,data.length);
						// Read blocks
						int blockPos = 6+data.length;
						for (int l=0;l<blockCount;l++)
						{
							// Read block duration
							frameData[i][k][blockPos++] = (byte)(stream.readShort()/10);
							// Read block data
							int dataPos = 1+(data.length<<2);
							if ((specs&0x01) != 0x01)
							{
								for (int r=1;r<dataPos;r++)
								{
									// Every fourth data byte of a part is its flip code.
									if ((r%4) == 0) frameData[i][k][blockPos++] = encodeFlip(stream.readByte());
									else frameData[i][k][blockPos++] = stream.readByte();
								}
							}
							else
							{
								for (int r=1;r<dataPos;r++)
								{
									if ((r%4) == 1) frameData[i][k][blockPos++] = (byte)stream.readShort();
									else if ((r%4) == 0) frameData[i][k][blockPos++] = encodeFlip(stream.readByte());
									else frameData[i][k][blockPos++] = stream.readByte();
								}
							}
						}
					}
					// Unload sprite
					stream.close();
				}
			} catch (Exception ex) {
				// Loading error
			}
		}
		// Turn sequence data into sprite data
		anim.loadFrameImages(partBlocks,key);
		anim.activeTypes = new byte[frameInfo[seq][1]];
		anim.setActiveTypes(partBlocks);
		anim.updateBounds();
		return anim;
	}

	public final void release()
	{
		activeTypes = null;
		visibleParts = null;
		sequenceData = null;
		pool.release(this);
		// Invalidate cache
		// The last holder of a slot clears it and frees its key for reuse.
		if ((cacheIndex != -1) && (--cacheRefCounts[cacheIndex] == 0))
		{
			imageCache[cacheIndex] = null;
			cacheKeys[cacheIndex] = -1;
		}
		// Images stay in the shared cache, and only this reference is dropped.
		images = null; // (must not delete images because of caching...)
	}

	/// Plays animation for passed milliseconds
	/// Is a null call when hidden or no animation is set
	/// Returns true when frame changed or animation ended
	public final boolean advance(long ms)
	{
		boolean result = false;
		// Negative delay toggles visibility repeatedly
		// Positive delay counts down until the sprite is shown
		if (delay != 0)
		{
			delayCounter += ms;
			// Change state after delay
			if (delayCounter >= 0)
			{
				// Toggle visibility
				flags ^= 0x80;
				// Reset delay
				delayCounter = 0;
				// Set result to true
				result = true;
			}
			// Count down a positive delay
			if (delay > 0) {
				// A positive delay counts down and shows the sprite once it reaches zero.
				delay -= ms;
				if (delay <= 0) {
					delay = 0;
					delayCounter = 0;
					setHidden(false);
					// Set result to true
					result = true;
				}
			}
		}
		// Don't process when not playing animation
		if ((flags&0x04) == 0) return false;
		// Increase timer by the scaled passed time
		ms = ms*speedNumerator/speedDenominator;
		int absSpeed = Math.abs(speed);
		// The timer counts ms times speed, while a frame lasts its stored byte times 1000. With
		// speed 100 and a stored 25, the frame lasts 25000 / 100 = 250 ms.
		timer += ms*absSpeed;
		// Advance only when on screen or when advancing off screen is allowed
		if ((flags&0x01) == 0 && (flags&0x20) == 0) return false;
		// Get current frame duration
		int frameDuration = (sequenceData[dataOffset]&0xFF)*1000;
		wrapped = false;
		while (timer > frameDuration)
		{
			// Set def. result action
			wrapped = false;
			// Advance frame
			result = true;
			if (speed > 0) {
				position += 1;
				dataOffset += 4*sequenceData[4]+1;
			} else {
				position -= 1;
				dataOffset -= 4*sequenceData[4]+1;
			}
			// Subtract current frametime
			timer -= frameDuration;
			// Reset timer when flag 0x100 is set
			if ((flags&0x100) != 0) timer = 0;
			// Check sequence end
			if (position > lastFrame || position < 0)
			{
				wrapped = true;
				// Handle single run
				if ((flags&0x08) != 0)
				{
					// Stop playing at this point
					flags &= ~(0x04|0x08);
					timer = 0;
					// Change sequence end or jump to the beginning
					if (((flags&0x40)!=0) ^ (speed<0))
						setPosition(lastFrame);
					else
						setPosition(0);
					return true;
				}
				if (speed < 0) setPosition(lastFrame);
				else setPosition(0);
			}
			// Get new frame duration
			frameDuration = (sequenceData[dataOffset]&0xFF)*1000;
			// Zeroing the timer ends the loop after one step, so a call moves at most one frame
			// and any leftover time is dropped.
			timer = 0;
		}
		return result;
	}

	/// Draw animation onto Graphics g at given position
	public final void paint(Graphics g, int x, int y)
	{
		int imgRot;

		byte[] seq = sequenceData;

		{
			// Don't paint when hidden
			if ((flags&0x80) != 0) return;
			// Update bounds
			bounds[2] = (short)(seq[2]&0xFF);
			bounds[3] = (short)(seq[3]&0xFF);
		}
		// Check visibility
		{
			int ax = x+seq[0];
			int ay = y+seq[1];
			flags &= ~0x01;
			flags &= ~0x02;

			// When the frame lies wholly outside the viewport, paint leaves 0x01 clear and does
			// not update bounds[0..1].
			if (ax+bounds[2] <= viewport[0] || ay+bounds[3] <= viewport[1] || ax >= viewport[0]+viewport[2] || ay >= viewport[1]+viewport[3]) return;
			flags |= 0x01;
			// Write bounds in animation flags
			bounds[0] = (short)ax;
			bounds[1] = (short)ay;
		}
		// Draw frame
		{
			// Draw parts individually
			for (int part=0;part<visibleParts.length;part++)
			{
				int partOffset = dataOffset+4*visibleParts[part]+1;
				// Get part image
				int imgIdx = seq[partOffset]&0xFF;
				// Skip part when no image set
				if (imgIdx == 255) continue;

				// Adjust drawing offsets
				partOffset++;
				int dx = x+seq[partOffset];
				partOffset++;
				int dy = y+seq[partOffset];
				// Get image rotation
				partOffset++;
				imgRot = seq[partOffset];

				int partPos = imgIdx*5;

				int offX = partInfo[sequence][partPos+0+1]; // Get offset of rect
				int offY = partInfo[sequence][partPos+1+1];
				int w = partInfo[sequence][partPos+2+1]; // Get area of rect
				int h = partInfo[sequence][partPos+3+1];

				// Look up image
				Image img = images[partInfo[sequence][partPos+0]];

				// Adjust clip dimensions (swap width and height for rotated parts)
				if (!(imgRot != 0x03 && imgRot < 0x05))
				{
					h = partInfo[sequence][partPos+2+1];
					w = partInfo[sequence][partPos+3+1];
				}

				// Calculate clip offsets
            	imgIdx = partInfo[sequence][partPos+0]; // Use image identifier for dimensions
				int imgWidth = imageSizes[sequence][imgIdx<<1]; // Get width
				int imgHeight = imageSizes[sequence][(imgIdx<<1)+1]; // Get height
				int cx = 0;
				int cy = 0;
				// cx and cy place the part's rectangle inside the transformed image, so that
				// drawing at (dx - cx, dy - cy) puts exactly the clipped rectangle at (dx, dy).
				// For code 2 with image width 64, offX 10 and w 16: cx = 64 - 16 - 10 = 38. For the
				// turned codes w and h are already swapped, so h is the part's width in the image.
				switch (imgRot)
				{
					case 0:
						cx = offX;
						cy = offY;
						break;
					case 0x01:
						cx = offX;
						cy = (imgHeight-h-offY);
						break;
					case 0x02:
						cx = (imgWidth-w-offX);
						cy = offY;
						break;
					case 0x03:
						cx = (imgHeight-w-offY);
						cy = offX;
						break;
					case 0x04:
						cx = (imgWidth-w-offX);
						cy = (imgHeight-h-offY);
						break;
					case 0x05:
						cx = offY;
						cy = (imgWidth-h-offX);
						break;
					case 0x06:
						cx = offY;
						cy = offX;
						break;
					case 0x07:
						cx = (imgHeight-w-offY);
						cy = (imgWidth-h-offX);
						break;
				}
				// Clip to the part and draw the image shifted by the clip offsets
				g.setClip(dx,dy,w,h);
				// imgRot is 0..7 as produced by encodeFlip, which keeps the table index in range.
				Engine.directGraphics.drawImage(img,dx-cx,dy-cy,Graphics.LEFT|Graphics.TOP,transformTable[imgRot]);
			}
		}
	}
	public final void setHidden(boolean hide)
	{
		if (hide) flags |= 0x80;
		else flags &= ~0x80;
	}
	public static void setViewport(int x, int y, int width, int height)
	{
		if (viewport == null) viewport = new short[]{0,0,176,208};
		viewport[0] = (short)x;
		viewport[1] = (short)y;
		viewport[2] = (short)width;
		viewport[3] = (short)height;
	}
	public final int collidesWith(int x, int y, int width, int height)
	{
		int result = 1;
		if ((flags&0x02) != 0) return 2;
		if ((flags&0x80) != 0) return 2;
		if ((flags&0x01) == 0) return 2;
		// Touching edges count as overlap. The method returns 2 when the sprite is hidden, off
		// screen or has 0x02 set, 1 on overlap and 0 otherwise.
		if (!(bounds[0] > x+width || bounds[0]+bounds[2] < x || bounds[1] > y+height || bounds[1]+bounds[3] < y))
			result = 1;
		else
			result = 0;
		return result;
	}

	/// Getters and setters

	public final short[] getBounds() { return bounds; }

	public final boolean isOnScreen() { return (((flags&0x01) != 0) && ((flags&0x80)==0)); }
	public final boolean isPlaying() { return (((flags&0x04) != 0)); }

	public final void setFrame(int frame)
	{
		// Split frame index into frame and sub-index
		this.subFrame = frame%4;

		int i = frame/4;
		this.frame = (byte)i;
		rebuildVisibleParts();

		// Calculate last frame of new animation
		lastFrame = sequenceData[5] - 1;
		// Set offset
		if ((speed<0) && (((flags&0x04)!=0)))
			setPosition(lastFrame);
		else
			setPosition(0);
		timer = 0;

		updateBounds();
	}
	public final void setReversed() { flags |= 0x40; }
	public final void restart(boolean once)
	{
		flags |= 0x04|0x08;
		// Keep advancing while off screen
		if (once) flags |= 0x20;
		// Set position
		if (speed < 0) setPosition(lastFrame);
		else setPosition(0);
		// Reset timer
		timer = 0;
	}
	public final void reset() { restart(true); }
	public final void play()
	{
		flags |= 0x04;
		// This clears the play-once flag, so the animation loops.
		flags &= ~0x08;
		timer = 0;
		if (speed < 0) setPosition(lastFrame);
		else setPosition(0);
	}
	public final void stop() { flags &= ~0x04; }

	public final int getCurrentFrame() { return 4*frame+subFrame; }

	private void setPosition(int c)
	{
		position = c;
		// Blocks follow the 6-byte header and one type byte per part, and each block is 1 duration
		// byte plus 4 bytes per part. With 3 parts, position 2 starts at 6 + 3 + 13 * 2 = 35.
		dataOffset = 6+sequenceData[4]+(4*sequenceData[4]+1)*position;
	}
	public final void setActiveTypes(byte[] types)
	{
		// Remove all active types
		if (types == null) this.activeCount = 0;
		// Add all active types
		else {
			this.activeCount = (byte)types.length;
			for (int i=0;i<this.activeCount;i++) this.activeTypes[i] = types[i];
		}
		// Adjust number of displayed image parts
		rebuildVisibleParts();
	}
	public final void addActiveType(int type)
	{
		type &= 0xFF;
		// Check if block type is already added
		for (int i=0;i<activeCount;i++) if (activeTypes[i] == type) return;
		// Add new block type
		activeTypes[activeCount] = (byte)type;
		activeCount++;
		// Adjust number of displayed image parts
		rebuildVisibleParts();
	}
	public final void removeActiveType(int type)
	{
		type &= 0xFF;
		// Look for the block type
		for (int i=0;i<activeCount;i++) if (activeTypes[i] == type) {
			// Remove block type
			activeCount--;
			// The last entry moves into the gap, so order is not kept.
			activeTypes[i] = activeTypes[activeCount];
			// Adjust number of displayed image parts
			rebuildVisibleParts();
			return;
		}
	}
	public final boolean isActiveType(int type)
	{
		type &= 0xFF;
		for (int i=0;i<activeCount;i++)
			if (activeTypes[i] == type) return true;
		return false;
	}
	public final Image getFrameImage(int partType)
	{
		Image image = null;
		// Look for part
		int part = findPart(partType&0xFF);
		// Return null when no part found
		if (part == -1) return null;
		// Get part image
		int imgIdx = sequenceData[dataOffset+(part<<2)+1]&0xFF;
		// Return image if it is set
		if (imgIdx != 255) image = images[partInfo[sequence][imgIdx*5]];
		return image;
	}
	public final int getOffsetDelta(int partTypeA, int partTypeB)
	{
		int partA = findPart(partTypeA&0xFF);
		int partB = findPart(partTypeB&0xFF);
		// Return 0 if parts not found
		if (partA == -1) return 0;
		if (partB == -1) return 0;
		byte[] seq = sequenceData;
		// Reads each part's vertical offset, the third of its four bytes.
		int partOffsetA = seq[dataOffset+(partA<<2)+1+2];
		int partOffsetB = seq[dataOffset+(partB<<2)+1+2];
		return partOffsetB-partOffsetA;
	}
	// Returns last image part with given type ("-1" is invalid)
	private int findPart(int partType)
	{
		int result = -1;
		byte count = sequenceData[4];
		// When several parts share the type, the last one wins.
		for (int i=0;i<count;i++) if (sequenceData[i+6] == partType) result = i;
		return result;
	}
	public final void setSpeedRatio(int a, int b)
	{
		this.speedNumerator = a;
		this.speedDenominator = b;
	}
	public final void resetSpeedRatio()
	{
		this.speedNumerator = 1;
		this.speedDenominator = 1;
	}
	/// Refreshes animation bounds
	public final void refresh()
	{
		updateBounds();
	}
}
