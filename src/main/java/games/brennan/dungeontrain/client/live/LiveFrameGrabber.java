package games.brennan.dungeontrain.client.live;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Each grab blits the just-rendered main target into a private RGBA target at encode size,
 * stamps the stream's name onto it, and async-reads the pixels back through a small
 * GL_PIXEL_PACK_BUFFER ring: {@code glReadPixels} returns once the transfer is queued, and a frame
 * is collected only on a later grab, after its fence has signalled, via {@code glGetBufferSubData}.
 */
public final class LiveFrameGrabber implements AutoCloseable {

    /** Spare buffers. The newest collected frame waits in {@link #latest} (freshest wins); when the
     *  pool is empty a finished frame is dropped. */
    private static final int POOL = 3;

    /** Readback ring depth; when every slot is in flight the grab is skipped. */
    private static final int RING = 3;

    private final int width;
    private final int height;
    private final int frameBytes;
    private final TextureTarget target;
    private final ArrayBlockingQueue<ByteBuffer> pool = new ArrayBlockingQueue<>(POOL);
    private final AtomicReference<ByteBuffer> latest = new AtomicReference<>();
    private final LivePboRing ring = new LivePboRing(RING);
    private final int[] pbos = new int[RING];
    private final long[] fences = new long[RING];
    private volatile boolean closed;

    public LiveFrameGrabber(int width, int height) {
        this.width = width;
        this.height = height;
        // RGBA is 4 bytes per pixel, so 1280x720 needs 3,686,400 bytes per frame.
        this.frameBytes = width * height * 4;
        this.target = new TextureTarget(width, height, false, Minecraft.ON_OSX);
        // Pool buffers are off-heap and are freed only in recycle or close.
        for (int i = 0; i < POOL; i++) pool.add(MemoryUtil.memAlloc(frameBytes));
        GL15C.glGenBuffers(pbos);
        for (int pbo : pbos) {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, pbo);
            GL15C.glBufferData(GL21C.GL_PIXEL_PACK_BUFFER, frameBytes, GL15C.GL_STREAM_READ);
        }
        GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
    }

    public int width() { return width; }

    public int height() { return height; }

    /** Collect any finished readback, scale {@code main} into the capture target, stamp the name
     *  tag, and queue an async readback of this frame. */
    public void grab(RenderTarget main) {
        if (closed || main == null) return;
        long startNs = System.nanoTime();
        try {
            // Collecting first retires finished slots, so this frame can reuse one.
            collectFinished();
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, target.frameBufferId);
            // GL_LINEAR scales the whole main target to encode size; the aspect ratio is not
            // preserved when the two differ.
            GL30C.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, width, height,
                    GL30C.GL_COLOR_BUFFER_BIT, GL30C.GL_LINEAR);
            StreamNameTag.drawInto(target);
            int slot = ring.issue();
            if (slot >= 0) {
                GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, target.frameBufferId);
                // RGBA rows are a multiple of 4 bytes, so alignment 4 adds no padding and the data
                // fits exactly in frameBytes.
                GlStateManager._pixelStore(GL11C.GL_PACK_ALIGNMENT, 4);
                GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, pbos[slot]);
                // With a pack buffer bound, the last argument is an offset into it, so the call
                // returns without waiting for the pixels.
                GL11C.glReadPixels(0, 0, width, height, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
                // This fence marks when the readback is complete; finished() polls it.
                fences[slot] = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            } else {
                LivePerfStats.grabSkipped(); // all slots in flight
            }
        } finally {
            // The bindings above are raw GL; unbind the pack buffer and restore the main target's
            // framebuffer so nothing downstream is affected.
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
            // Rebinding the main target for writing restores what rendering expects.
            main.bindWrite(true);
            LivePerfStats.grab(System.nanoTime() - startNs);
        }
    }

    /** Retire finished slots and copy the newest finished one into a pool buffer, if one is free
     *  (otherwise the frame is dropped). */
    private void collectFinished() {
        int newest = ring.collect(this::finished, this::releaseFence);
        if (newest < 0) return;
        ByteBuffer out = pool.poll();
        if (out == null) return; // no spare buffer: drop this frame
        GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, pbos[newest]);
        out.clear();
        // After clear(), remaining equals capacity, so exactly frameBytes are read.
        GL15C.glGetBufferSubData(GL21C.GL_PIXEL_PACK_BUFFER, 0L, out);
        out.position(0).limit(frameBytes);
        // latest holds at most one frame.
        ByteBuffer dropped = latest.getAndSet(out);
        if (dropped != null) pool.offer(dropped); // newer frame wins; stale one recycles
    }

    private boolean finished(int slot) {
        // A zero timeout polls without blocking. A failed wait counts as finished, so the slot is
        // retired rather than held forever.
        int r = GL32C.glClientWaitSync(fences[slot], GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, 0L);
        return r == GL32C.GL_ALREADY_SIGNALED || r == GL32C.GL_CONDITION_SATISFIED
                || r == GL32C.GL_WAIT_FAILED;
    }

    private void releaseFence(int slot) {
        // A value of 0 means no fence is held, so releasing a slot twice deletes nothing twice.
        if (fences[slot] != 0L) GL32C.glDeleteSync(fences[slot]);
        fences[slot] = 0L;
    }

    /** The freshest frame not yet taken, or {@code null}. The caller now owns it and should
     *  {@linkplain #recycle recycle} it. */
    public @Nullable ByteBuffer latest() {
        // Taking the frame clears it, so a second call returns null until a newer frame is
        // collected.
        return latest.getAndSet(null);
    }

    public void recycle(ByteBuffer buf) {
        if (buf == null) return;
        // This shares the lock with close, so a buffer returned during or after close is freed,
        // not parked in a drained pool.
        synchronized (pool) {
            // The buffer is also freed when the pool is already full.
            if (closed || !pool.offer(buf)) MemoryUtil.memFree(buf);
        }
    }

    @Override
    public void close() {
        if (closed) return;
        ring.drain(this::releaseFence);
        GL15C.glDeleteBuffers(pbos);
        target.destroyBuffers();
        synchronized (pool) {
            // closed is set inside the lock before draining, so any later recycle frees its
            // buffer.
            closed = true;
            ByteBuffer l = latest.getAndSet(null);
            if (l != null) MemoryUtil.memFree(l);
            ByteBuffer b;
            while ((b = pool.poll()) != null) MemoryUtil.memFree(b);
        }
    }
}
