/*
 * Builds a small portrait texture from a player's skin by cutting out the head, torso and arms.
 * textureFor returns a cached id if one exists. The first time it sees a key, it starts a
 * background bake and returns null, so callers keep asking until the texture is ready. bake scales
 * skin regions by a resolution factor and lays them, with optional overlay layers, onto a
 * transparent canvas through copy and blend. It then registers the result on the client thread
 * through mc.execute. The concurrent maps READY and RUNNING are shared by the caller's thread, the
 * async worker and the main thread.
 */
package cn.privalin.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * 把玩家皮肤的头、躯干与双臂裁切拼成一张立绘贴图：后台烘焙，主线程注册。
 */
public final class PortraitBaker {
    /**
     * Maps a cache key to its registered texture id; it is filled only inside the main-thread
     * task, after registration succeeds.
     */
    private static final Map<String, ResourceLocation> READY = new ConcurrentHashMap<>();
    /**
     * Marks keys whose bake is in flight so that repeated calls don't start another one; bake
     * removes the mark in its finally, so a failed bake is tried again on a later call.
     */
    private static final Map<String, Boolean> RUNNING = new ConcurrentHashMap<>();

    private PortraitBaker() {}

    /** @return 已烘焙的纹理；尚未烘焙完成时返回 null，并在后台开始烘焙。 */
    public static ResourceLocation textureFor(Minecraft mc, PortraitSource source) {
        // 缓存键：发送者、皮肤、体型与是否叠外层
        String key = source.sender() + "|" + source.skinTexture() + "|" + source.slim() + "|"
                + String.valueOf(CommsConfig.portraitOuterLayer.get());
        ResourceLocation ready = READY.get(key);
        if (ready != null) return ready;
        // putIfAbsent returns null only to the caller that inserted the mark, so checking and
        // starting is a single atomic step across threads.
        if (RUNNING.putIfAbsent(key, Boolean.TRUE) == null) {
            CompletableFuture.runAsync(() -> bake(mc, source, key));
        }
        return null;
    }

    /** 丢弃所有已烘焙与正在烘焙的记录。 */
    public static void clear() {
        READY.clear();
        RUNNING.clear();
    }

    private static void bake(Minecraft mc, PortraitSource source, String key) {
        NativeImage skin = null;
        try {
            Resource resource = mc.getResourceManager().getResource(source.skinTexture()).orElse(null);
            if (resource == null) return;
            skin = NativeImage.read(resource.open());
            int width = skin.getWidth();
            int height = skin.getHeight();
            // Smaller images cannot hold the fixed 64x32 region offsets used below, so the bake
            // stops and leaves nothing in READY.
            if (width < 64 || height < 32) return;
            // 按皮肤分辨率取倍率（1～8）
            int k = Math.max(1, Math.min(8, width / 64));
            // 旧版皮肤宽大于高（64x32，高清版如 128x64），没有外层衣片与独立的左臂
            boolean legacy = height < width;
            int bodyU = source.slim() ? 3 : 4; // 头与躯干从一条臂宽处开始画
            int armDrawW = source.slim() ? 3 : 4; // 臂宽：细手臂 3，标准 4
            // Canvas width is right-arm column plus 8-wide head and torso plus left arm: a
            // standard 64x64 skin gives (4+4+8)*1 = 16 by 20, and a 128x128 skin gives k=2 and 32
            // by 40.
            int drawW = (bodyU + armDrawW + 8) * k;
            NativeImage baked = new NativeImage(drawW, 20 * k, true); // 透明打底
            int bodyV = 8; // 躯干与手臂的起始行（头高 8）

            // Base layers are copied opaque, and overlay layers then blend over them.
            copy(skin, baked, 8, 8, 8, 8, bodyU, 0, false, k, false); // head
            if (CommsConfig.portraitOuterLayer.get()) {                  // hat
                copy(skin, baked, 40, 8, 8, 8, bodyU, 0, true, k, false);
            }
            copy(skin, baked, 20, 20, 8, 12, bodyU, bodyV, false, k, false); // torso
            if (!legacy) copy(skin, baked, 20, 36, 8, 12, bodyU, bodyV, true, k, false); // jacket

            // 右臂画在左列，左臂画在躯干右侧；旧皮肤的左臂由右臂镜像得到
            int rightArmU = 0;
            // The left arm begins right after the 8-wide torso, at column 12 for standard arms or
            // 11 for slim ones.
            int leftArmU = bodyU + 8;
            copy(skin, baked, 44, 20, armDrawW, 12, rightArmU, bodyV, false, k, false);
            if (legacy) {
                copy(skin, baked, 44, 20, armDrawW, 12, leftArmU, bodyV, false, k, true); // 镜像=左臂
            } else {
                copy(skin, baked, 36, 52, armDrawW, 12, leftArmU, bodyV, false, k, false); // 左臂
                copy(skin, baked, 44, 36, armDrawW, 12, rightArmU, bodyV, true, k, false); // 右袖套
                copy(skin, baked, 52, 52, armDrawW, 12, leftArmU, bodyV, true, k, false);   // 左袖套
            }

            // Adding the hex hash of the full key gives one sender separate ids for different
            // skins, arm widths or overlay settings.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("privalin",
                    "baked/" + safe(source.sender()) + "_" + Integer.toHexString(key.hashCode()));
            // READY is filled only when this task runs on the client thread, so textureFor keeps
            // returning null until then.
            mc.execute(() -> {
                try {
                    mc.getTextureManager().register(id, new DynamicTexture(baked));
                    READY.put(key, id);
                } catch (RuntimeException e) {
                    baked.close(); // 注册失败时释放图像
                }
            });
        } catch (IOException | RuntimeException ignored) {
        } finally {
            if (skin != null) skin.close();
            RUNNING.remove(key);
        }
    }

    /** 把皮肤上 ({@code srcU}, {@code srcV}) 起 {@code width}×{@code height} 的区域按 {@code k} 倍复制到画布
     *  ({@code dstU}, {@code dstV})；{@code alphaBlend} 时跳过全透明像素并与画布已有像素混合，
     *  {@code mirror} 时水平翻转。越界的像素跳过。 */
    private static void copy(NativeImage skin, NativeImage baked, int srcU, int srcV,
            int width, int height, int dstU, int dstV, boolean alphaBlend, int k, boolean mirror) {
        int skinW = skin.getWidth();
        int skinH = skin.getHeight();
        for (int y = 0; y < height * k; y++) {
            for (int x = 0; x < width * k; x++) {
                // Mirroring reads columns from the right edge: with width 4 and k=2, x=0 reads
                // skin column srcU*2+7.
                int sourceX = srcU * k + (mirror ? width * k - 1 - x : x);
                int sourceY = srcV * k + y;
                if (sourceX < 0 || sourceY < 0 || sourceX >= skinW || sourceY >= skinH) continue;
                int tx = dstU * k + x;
                int ty = dstV * k + y;
                if (tx < 0 || ty < 0 || tx >= baked.getWidth() || ty >= baked.getHeight()) continue;
                int argb = skin.getPixelRGBA(sourceX, sourceY);
                if (alphaBlend) {
                    int alpha = argb >>> 24 & 0xFF;
                    // Fully transparent overlay pixels leave the base pixel as it is.
                    if (alpha == 0) continue;
                    argb = blend(baked.getPixelRGBA(tx, ty), argb);
                }
                baked.setPixelRGBA(tx, ty, argb);
            }
        }
    }

    /** 把 {@code src} 按其 alpha 盖到 {@code dst} 上。 */
    private static int blend(int dst, int src) {
        // Source-over compositing in 0–255 integers, with each channel byte handled on its own, so
        // only the alpha position in the top byte matters; for example, src alpha 128 over dst
        // alpha 255 gives outA = 128 + 255*127/255 = 255.
        int sa = src >>> 24 & 0xFF;
        if (sa == 255) return src;
        int da = dst >>> 24 & 0xFF;
        int outA = sa + da * (255 - sa) / 255;
        // When both pixels are fully transparent the result is 0, which also keeps mix from
        // dividing by zero.
        if (outA == 0) return 0;
        int outR = mix(src >>> 16 & 0xFF, dst >>> 16 & 0xFF, sa, da, outA);
        int outG = mix(src >>> 8 & 0xFF, dst >>> 8 & 0xFF, sa, da, outA);
        int outB = mix(src & 0xFF, dst & 0xFF, sa, da, outA);
        return outA << 24 | outR << 16 | outG << 8 | outB;
    }

    private static int mix(int s, int d, int sa, int da, int outA) {
        // Weights the source by sa and the destination by da*(1-sa), then divides by outA; for
        // example, s=255, d=0, sa=128, da=255 gives 32640/255 = 128.
        return (s * sa + d * da * (255 - sa) / 255) / outA;
    }

    private static String safe(UUID sender) {
        return sender.toString().replace('-', '_');
    }
}
