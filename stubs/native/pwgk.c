/*
 * Stand-in for the pwgk engine's native library (libpwgk): the window, renderer, sound device and
 * log that gk, gkApp, gkGfx and gkAudio declare as native. It is not the engine's library: it
 * renders in software into a framebuffer of gk.gfx.display_width x display_height ARGB pixels
 * that backbuffer_to_bitmap hands back (the host stand-in shows it), decodes images with the
 * JDK's ImageIO, and keeps the state of sounds without playing them. The mouse and fullscreen
 * settings are only kept (the window is the host's), and message boxes go to the log. gkAudio's
 * get_position, set_pan and set_pitch_shift, which nothing calls, are left out.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned int u32;

/* Pixels shared by the image slots that show them. */
typedef struct { int w, h, refs; u32 *px; } Pixels;

typedef struct {
   int used;
   Pixels *pix;     /* NULL for a meta image */
   Pixels *alpha;   /* set_alpha_src: the alpha comes from here */
   double u, v, w, h; /* the region shown, in pixels of pix */
   double au, av;   /* origin of the alpha source's region */
   jobject meta;    /* global ref to a gkMetaImage, or NULL */
} Slot;

static pthread_mutex_t lock;
static Slot *slots;
static int num_slots;

static u32 *fb;
static int fb_w, fb_h;
static jobject cur_gfx;
static int clip_x, clip_y, clip_w, clip_h;
/* The stencil: a word of bits per framebuffer pixel; the modes use stencil_bit. */
enum { STENCIL_OFF, STENCIL_ADD, STENCIL_SUBTRACT, STENCIL_INSIDE, STENCIL_OUTSIDE };
static u32 *stencil;
static int stencil_mode;
static u32 stencil_bit = 1;
/* The placement of the meta image being rendered: x' = T0 x + T1 y + T2, y' = T3 x + T4 y + T5. */
static double T[6] = { 1, 0, 0, 0, 1, 0 };

static jclass gk_class, bitmap_class;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
   pthread_mutexattr_t attr;
   pthread_mutexattr_init(&attr);
   pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
   pthread_mutex_init(&lock, &attr);
   return JNI_VERSION_1_8;
}

static jclass global_class(JNIEnv *env, jclass *cache, const char *name)
{
   if (!*cache) *cache = (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
   return *cache;
}

static jobject gk_field(JNIEnv *env, const char *name, const char *sig)
{
   jclass c = global_class(env, &gk_class, "pwgk/gk");
   return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
}

/*
 * The framebuffer follows gk.gfx: a new gkGfx gets a new, cleared framebuffer and stencil, a full
 * clip and the stencil off.
 */
static void ensure_fb(JNIEnv *env)
{
   jobject gfx = gk_field(env, "gfx", "Lpwgk/gkGfx;");
   if (!gfx || (cur_gfx && (*env)->IsSameObject(env, gfx, cur_gfx))) return;
   jclass c = (*env)->GetObjectClass(env, gfx);
   int w = (*env)->GetIntField(env, gfx, (*env)->GetFieldID(env, c, "display_width", "I"));
   int h = (*env)->GetIntField(env, gfx, (*env)->GetFieldID(env, c, "display_height", "I"));
   if (cur_gfx) (*env)->DeleteGlobalRef(env, cur_gfx);
   cur_gfx = (*env)->NewGlobalRef(env, gfx);
   free(fb);
   fb = calloc((size_t) w * h, sizeof(u32));
   free(stencil);
   stencil = calloc((size_t) w * h, sizeof(u32));
   stencil_mode = STENCIL_OFF;
   stencil_bit = 1;
   fb_w = w;
   fb_h = h;
   clip_x = clip_y = 0;
   clip_w = w;
   clip_h = h;
}

/* The clip rectangle within the framebuffer, as x0 <= x < x1, y0 <= y < y1. */
static void clip_bounds(int *x0, int *y0, int *x1, int *y1)
{
   *x0 = clip_x < 0 ? 0 : clip_x;
   *y0 = clip_y < 0 ? 0 : clip_y;
   *x1 = clip_x + clip_w > fb_w ? fb_w : clip_x + clip_w;
   *y1 = clip_y + clip_h > fb_h ? fb_h : clip_y + clip_h;
}

static int blend_channel(int d, int s, int a) { return d + (s - d) * a / 255; }

/*
 * Blends color over the framebuffer pixel by the color's alpha. A pixel that a draw covers (alpha
 * above 0) goes through the stencil mode first.
 */
static void blend(int x, int y, u32 c)
{
   int a = c >> 24;
   u32 *d = &fb[y * fb_w + x], *st = &stencil[y * fb_w + x];
   if (a == 0) return;
   switch (stencil_mode) {
   case STENCIL_ADD: *st |= stencil_bit; return;
   case STENCIL_SUBTRACT: *st &= ~stencil_bit; return;
   case STENCIL_INSIDE: if (!(*st & stencil_bit)) return; break;
   case STENCIL_OUTSIDE: if (*st & stencil_bit) return; break;
   }
   if (a == 255) { *d = c; return; }
   u32 o = *d;
   int da = o >> 24;
   *d = (u32) (a + da * (255 - a) / 255) << 24
      | (u32) blend_channel((o >> 16) & 0xFF, (c >> 16) & 0xFF, a) << 16
      | (u32) blend_channel((o >> 8) & 0xFF, (c >> 8) & 0xFF, a) << 8
      | (u32) blend_channel(o & 0xFF, c & 0xFF, a);
}

static void plot(int x, int y, u32 c)
{
   int x0, y0, x1, y1;
   clip_bounds(&x0, &y0, &x1, &y1);
   if (x >= x0 && x < x1 && y >= y0 && y < y1) blend(x, y, c);
}

/* Each channel of p, alpha included, times the same channel of color / 255. */
static u32 modulate(u32 p, u32 color)
{
   u32 r = 0;
   for (int shift = 0; shift < 32; shift += 8)
      r |= (((p >> shift) & 0xFF) * ((color >> shift) & 0xFF) / 255) << shift;
   return r;
}

/*==================================================================
 * Image slots
 *================================================================*/

static void release(Pixels *p)
{
   if (p && --p->refs == 0) {
      free(p->px);
      free(p);
   }
}

static Pixels *retain(Pixels *p)
{
   if (p) p->refs++;
   return p;
}

static int valid(int i) { return i >= 0 && i < num_slots && slots[i].used; }

static void clear_slot(JNIEnv *env, int i)
{
   release(slots[i].pix);
   release(slots[i].alpha);
   if (slots[i].meta) (*env)->DeleteGlobalRef(env, slots[i].meta);
   memset(&slots[i], 0, sizeof(Slot));
}

/* Puts a slot's new contents in place; pix and alpha come retained. */
static void fill_slot(JNIEnv *env, int i, Slot s)
{
   if (i < 0 || i >= num_slots) {
      release(s.pix);
      release(s.alpha);
      return;
   }
   clear_slot(env, i);
   s.used = 1;
   slots[i] = s;
}

JNIEXPORT jint JNICALL Java_pwgk_gkGfx_get_1available_1index(JNIEnv *env, jclass c)
{
   pthread_mutex_lock(&lock);
   int i = 0;
   while (i < num_slots && slots[i].used) i++;
   if (i == num_slots) {
      int n = num_slots ? num_slots * 2 : 64;
      slots = realloc(slots, n * sizeof(Slot));
      memset(slots + num_slots, 0, (n - num_slots) * sizeof(Slot));
      num_slots = n;
   }
   slots[i].used = 1; /* taken until unloaded */
   pthread_mutex_unlock(&lock);
   return i;
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_native_1set_1image__ILpwgk_gkBitmap_2
   (JNIEnv *env, jclass c, jint i, jobject bitmap)
{
   jclass bc = (*env)->GetObjectClass(env, bitmap);
   int w = (*env)->GetIntField(env, bitmap, (*env)->GetFieldID(env, bc, "width", "I"));
   int h = (*env)->GetIntField(env, bitmap, (*env)->GetFieldID(env, bc, "height", "I"));
   jintArray data = (*env)->GetObjectField(env, bitmap, (*env)->GetFieldID(env, bc, "data", "[I"));
   Pixels *p = calloc(1, sizeof(Pixels));
   p->w = w;
   p->h = h;
   p->refs = 1;
   p->px = calloc((size_t) w * h + 1, sizeof(u32));
   if (data) (*env)->GetIntArrayRegion(env, data, 0, w * h, (jint *) p->px);
   Slot s = { 0, p, NULL, 0, 0, w, h, 0, 0, NULL };
   pthread_mutex_lock(&lock);
   fill_slot(env, i, s);
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_native_1set_1image__IIIIII
   (JNIEnv *env, jclass c, jint i, jint source, jint u, jint v, jint w, jint h)
{
   pthread_mutex_lock(&lock);
   if (valid(source) && slots[source].pix) {
      Slot *src = &slots[source];
      Slot s = { 0, retain(src->pix), retain(src->alpha), src->u + u, src->v + v, w, h,
                 src->au + u, src->av + v, NULL };
      fill_slot(env, i, s);
   }
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_native_1set_1duplicate_1image
   (JNIEnv *env, jclass c, jint i, jint source)
{
   pthread_mutex_lock(&lock);
   if (valid(source)) {
      Slot s = slots[source];
      retain(s.pix);
      retain(s.alpha);
      if (s.meta) s.meta = (*env)->NewGlobalRef(env, s.meta);
      fill_slot(env, i, s);
   }
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_native_1set_1image__ILpwgk_gkMetaImage_2
   (JNIEnv *env, jclass c, jint i, jobject meta)
{
   jclass mc = (*env)->GetObjectClass(env, meta);
   int w = (*env)->CallIntMethod(env, meta, (*env)->GetMethodID(env, mc, "get_render_width", "()I"));
   int h = (*env)->CallIntMethod(env, meta, (*env)->GetMethodID(env, mc, "get_render_height", "()I"));
   Slot s = { 0, NULL, NULL, 0, 0, w, h, 0, 0, (*env)->NewGlobalRef(env, meta) };
   pthread_mutex_lock(&lock);
   fill_slot(env, i, s);
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_native_1unload_1image(JNIEnv *env, jclass c, jint i)
{
   pthread_mutex_lock(&lock);
   if (valid(i)) clear_slot(env, i);
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_native_1unload_1all_1images(JNIEnv *env, jclass c)
{
   pthread_mutex_lock(&lock);
   for (int i = 0; i < num_slots; i++) clear_slot(env, i);
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_set_1alpha_1src(JNIEnv *env, jclass c, jint i, jint src)
{
   pthread_mutex_lock(&lock);
   if (valid(i) && valid(src) && slots[src].pix) {
      release(slots[i].alpha);
      slots[i].alpha = retain(slots[src].pix);
      slots[i].au = slots[src].u;
      slots[i].av = slots[src].v;
   }
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_set_1uv
   (JNIEnv *env, jclass c, jint i, jfloat u1, jfloat v1, jfloat u2, jfloat v2)
{
   pthread_mutex_lock(&lock);
   if (valid(i) && slots[i].pix) {
      Slot *s = &slots[i];
      s->u = u1 * s->pix->w;
      s->v = v1 * s->pix->h;
      s->w = (u2 - u1) * s->pix->w;
      s->h = (v2 - v1) * s->pix->h;
   }
   pthread_mutex_unlock(&lock);
}

/*==================================================================
 * Drawing
 *================================================================*/

/* r = a after b: the map b, then the map a. */
static void compose(const double *a, const double *b, double *r)
{
   r[0] = a[0] * b[0] + a[1] * b[3];
   r[1] = a[0] * b[1] + a[1] * b[4];
   r[2] = a[0] * b[2] + a[1] * b[5] + a[2];
   r[3] = a[3] * b[0] + a[4] * b[3];
   r[4] = a[3] * b[1] + a[4] * b[4];
   r[5] = a[3] * b[2] + a[4] * b[5] + a[5];
}

/*
 * Draws slot i with M mapping its region's pixel coordinates to the screen (before the meta
 * placement T). Each screen pixel whose centre maps into the region takes the nearest source
 * pixel, modulated by color and blended.
 */
static void draw_slot(JNIEnv *env, int i, const double *M, u32 color)
{
   double F[6];
   ensure_fb(env);
   pthread_mutex_lock(&lock);
   if (!valid(i) || !fb) {
      pthread_mutex_unlock(&lock);
      return;
   }
   compose(T, M, F);
   Slot s = slots[i];
   if (s.meta) {
      /* The meta image renders its draws placed through F. */
      double saved[6];
      jobject meta = (*env)->NewLocalRef(env, s.meta);
      memcpy(saved, T, sizeof(T));
      memcpy(T, F, sizeof(T));
      jclass mc = (*env)->GetObjectClass(env, meta);
      jmethodID render = (*env)->GetMethodID(env, mc, "render", "(Lpwgk/gkRenderTransform;)V");
      (*env)->CallVoidMethod(env, meta, render, NULL);
      memcpy(T, saved, sizeof(T));
      pthread_mutex_unlock(&lock);
      return;
   }
   double det = F[0] * F[4] - F[1] * F[3];
   if (!s.pix || fabs(det) < 1e-12 || s.w <= 0 || s.h <= 0) {
      pthread_mutex_unlock(&lock);
      return;
   }
   /* Screen bounds of the region's corners, within the clip. */
   double cx[4] = { 0, s.w, 0, s.w }, cy[4] = { 0, 0, s.h, s.h };
   double minx = 1e18, miny = 1e18, maxx = -1e18, maxy = -1e18;
   for (int k = 0; k < 4; k++) {
      double x = F[0] * cx[k] + F[1] * cy[k] + F[2], y = F[3] * cx[k] + F[4] * cy[k] + F[5];
      minx = fmin(minx, x); maxx = fmax(maxx, x);
      miny = fmin(miny, y); maxy = fmax(maxy, y);
   }
   int x0, y0, x1, y1;
   clip_bounds(&x0, &y0, &x1, &y1);
   if (minx > x0) x0 = (int) floor(minx);
   if (miny > y0) y0 = (int) floor(miny);
   if (maxx < x1) x1 = (int) ceil(maxx);
   if (maxy < y1) y1 = (int) ceil(maxy);
   for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
         double dx = x + 0.5 - F[2], dy = y + 0.5 - F[5];
         double su = (F[4] * dx - F[1] * dy) / det, sv = (F[0] * dy - F[3] * dx) / det;
         if (su < 0 || sv < 0 || su >= s.w || sv >= s.h) continue;
         int px = (int) (s.u + su), py = (int) (s.v + sv);
         if (px < 0 || py < 0 || px >= s.pix->w || py >= s.pix->h) continue;
         u32 p = s.pix->px[py * s.pix->w + px];
         if (s.alpha) {
            int ax = (int) (s.au + su), ay = (int) (s.av + sv);
            u32 a = (ax >= 0 && ay >= 0 && ax < s.alpha->w && ay < s.alpha->h)
               ? s.alpha->px[ay * s.alpha->w + ax] : 0;
            p = (p & 0x00FFFFFF) | (a & 0xFF000000);
         }
         blend(x, y, modulate(p, color));
      }
   }
   pthread_mutex_unlock(&lock);
}

static int region_size(int i, double *w, double *h)
{
   pthread_mutex_lock(&lock);
   int ok = valid(i);
   if (ok) {
      *w = slots[i].w;
      *h = slots[i].h;
   }
   pthread_mutex_unlock(&lock);
   return ok && *w > 0 && *h > 0;
}

/* The image scaled to |w| x |h| (a negative size mirrors), its handle (cx, cy) at (x, y). */
JNIEXPORT void JNICALL Java_pwgk_gkGfx_draw_1scale(JNIEnv *env, jclass c, jint i, jint x, jint y,
   jint w, jint h, jdouble cx, jdouble cy, jint color, jint flags)
{
   double rw, rh;
   if (!region_size(i, &rw, &rh)) return;
   double sx = w / rw, sy = h / rh;
   double M[6] = { sx, 0, x - cx * sx, 0, sy, y - cy * sy };
   draw_slot(env, i, M, (u32) color);
}

/* The image scaled, then turned by angle radians about its handle (cx, cy), which lands at (x, y). */
JNIEXPORT void JNICALL Java_pwgk_gkGfx_draw_1rotate(JNIEnv *env, jclass c, jint i, jint x, jint y,
   jint cx, jint cy, jdouble xscale, jdouble yscale, jdouble angle, jint color, jint flags)
{
   double rw, rh;
   if (!region_size(i, &rw, &rh)) return;
   double co = cos(angle), si = sin(angle);
   double M[6] = { co * xscale, -si * yscale, x - co * xscale * cx + si * yscale * cy,
                   si * xscale, co * yscale, y - si * xscale * cx - co * yscale * cy };
   draw_slot(env, i, M, (u32) color);
}

/* The image mapped onto the quad by the affine map through corners 1, 2 and 4. */
JNIEXPORT void JNICALL Java_pwgk_gkGfx_draw_1arbitrary(JNIEnv *env, jclass c, jint i,
   jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4, jint color, jint flags)
{
   double rw, rh;
   if (!region_size(i, &rw, &rh)) return;
   double M[6] = { (x2 - x1) / rw, (x4 - x1) / rh, x1, (y2 - y1) / rw, (y4 - y1) / rh, y1 };
   draw_slot(env, i, M, (u32) color);
}

/* Both ends included. */
JNIEXPORT void JNICALL Java_pwgk_gkGfx_line(JNIEnv *env, jclass c,
   jint x1, jint y1, jint x2, jint y2, jint color, jint alpha_src)
{
   ensure_fb(env);
   if (!fb) return;
   int dx = abs(x2 - x1), dy = -abs(y2 - y1);
   int step_x = x1 < x2 ? 1 : -1, step_y = y1 < y2 ? 1 : -1, err = dx + dy;
   for (;;) {
      plot(x1, y1, (u32) color);
      if (x1 == x2 && y1 == y2) break;
      int e2 = 2 * err;
      if (e2 >= dy) { err += dy; x1 += step_x; }
      if (e2 <= dx) { err += dx; y1 += step_y; }
   }
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_rect_1fill(JNIEnv *env, jclass c,
   jint x, jint y, jint w, jint h, jint color, jint alpha_src)
{
   ensure_fb(env);
   if (!fb) return;
   int x0, y0, x1, y1;
   clip_bounds(&x0, &y0, &x1, &y1);
   if (x > x0) x0 = x;
   if (y > y0) y0 = y;
   if (x + w < x1) x1 = x + w;
   if (y + h < y1) y1 = y + h;
   for (int py = y0; py < y1; py++)
      for (int px = x0; px < x1; px++)
         blend(px, py, (u32) color);
}

/*
 * A convex quad, corners in order: the pixels within its bounds whose centres lie inside or on its
 * edges. A quad of zero area paints nothing.
 */
JNIEXPORT void JNICALL Java_pwgk_gkGfx_quad_1fill(JNIEnv *env, jclass c,
   jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4, jint color, jint alpha_src)
{
   ensure_fb(env);
   if (!fb) return;
   double qx[4] = { x1, x2, x3, x4 }, qy[4] = { y1, y2, y3, y4 };
   if ((x3 - x1) * (double) (y4 - y2) - (x4 - x2) * (double) (y3 - y1) == 0) return;
   int x0, y0, xe, ye;
   clip_bounds(&x0, &y0, &xe, &ye);
   x0 = fmax(x0, fmin(fmin(x1, x2), fmin(x3, x4)));
   y0 = fmax(y0, fmin(fmin(y1, y2), fmin(y3, y4)));
   xe = fmin(xe, fmax(fmax(x1, x2), fmax(x3, x4)));
   ye = fmin(ye, fmax(fmax(y1, y2), fmax(y3, y4)));
   for (int py = y0; py < ye; py++) {
      for (int px = x0; px < xe; px++) {
         int pos = 0, neg = 0;
         for (int k = 0; k < 4; k++) {
            int n = (k + 1) % 4;
            double cr = (qx[n] - qx[k]) * (py + 0.5 - qy[k]) - (qy[n] - qy[k]) * (px + 0.5 - qx[k]);
            if (cr > 0) pos = 1;
            if (cr < 0) neg = 1;
         }
         if (!(pos && neg)) blend(px, py, (u32) color);
      }
   }
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_native_1set_1clip(JNIEnv *env, jobject gfx,
   jint x, jint y, jint w, jint h)
{
   ensure_fb(env);
   clip_x = x;
   clip_y = y;
   clip_w = w;
   clip_h = h;
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_stencil_1clear(JNIEnv *env, jobject gfx)
{
   ensure_fb(env);
   if (stencil) memset(stencil, 0, (size_t) fb_w * fb_h * sizeof(u32));
}

static void set_stencil_mode(JNIEnv *env, int mode)
{
   ensure_fb(env);
   stencil_mode = mode;
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_stencil_1mode_1disable(JNIEnv *env, jobject gfx)
{
   set_stencil_mode(env, STENCIL_OFF);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_stencil_1mode_1add(JNIEnv *env, jobject gfx)
{
   set_stencil_mode(env, STENCIL_ADD);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_stencil_1mode_1subtract(JNIEnv *env, jobject gfx)
{
   set_stencil_mode(env, STENCIL_SUBTRACT);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_stencil_1mode_1inside(JNIEnv *env, jobject gfx)
{
   set_stencil_mode(env, STENCIL_INSIDE);
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_stencil_1mode_1outside(JNIEnv *env, jobject gfx)
{
   set_stencil_mode(env, STENCIL_OUTSIDE);
}

/* Bit index of the stencil word that the modes use. */
JNIEXPORT void JNICALL Java_pwgk_gkGfx_set_1stencil_1mask(JNIEnv *env, jobject gfx, jint index)
{
   ensure_fb(env);
   stencil_bit = 1u << (index & 31);
}

/*==================================================================
 * Window settings: the window is the host's, so these are only kept.
 *================================================================*/

static int mouse_shown = 1, mouse_captured, fullscreen;

JNIEXPORT void JNICALL Java_pwgk_gkGfx_show_1mouse(JNIEnv *env, jclass c, jboolean show)
{
   mouse_shown = show;
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_capture_1mouse_1when_1windowed(JNIEnv *env, jclass c,
   jboolean capture)
{
   mouse_captured = capture;
}

JNIEXPORT void JNICALL Java_pwgk_gkGfx_set_1fullscreen(JNIEnv *env, jclass c, jboolean on)
{
   fullscreen = on;
}

JNIEXPORT jboolean JNICALL Java_pwgk_gkGfx_is_1fullscreen(JNIEnv *env, jclass c)
{
   return fullscreen ? JNI_TRUE : JNI_FALSE;
}

/*==================================================================
 * Bitmaps and resources
 *================================================================*/

static jobject new_bitmap(JNIEnv *env, int w, int h, const u32 *rows, int stride)
{
   jclass bc = global_class(env, &bitmap_class, "pwgk/gkBitmap");
   jobject b = (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "(II)V"), w, h);
   jintArray data = (*env)->GetObjectField(env, b, (*env)->GetFieldID(env, bc, "data", "[I"));
   for (int y = 0; y < h; y++)
      (*env)->SetIntArrayRegion(env, data, y * w, w, (const jint *) rows + (size_t) y * stride);
   return b;
}

JNIEXPORT jobject JNICALL Java_pwgk_gkGfx_get_1bitmap(JNIEnv *env, jobject gfx, jint i)
{
   jobject b = NULL;
   pthread_mutex_lock(&lock);
   if (valid(i) && slots[i].pix) {
      Slot s = slots[i];
      int u = (int) s.u, v = (int) s.v, w = (int) s.w, h = (int) s.h;
      if (u + w > s.pix->w) w = s.pix->w - u;
      if (v + h > s.pix->h) h = s.pix->h - v;
      if (u >= 0 && v >= 0 && w >= 0 && h >= 0)
         b = new_bitmap(env, w, h, s.pix->px + v * s.pix->w + u, s.pix->w);
   }
   pthread_mutex_unlock(&lock);
   return b;
}

JNIEXPORT jobject JNICALL Java_pwgk_gkGfx_backbuffer_1to_1bitmap(JNIEnv *env, jobject gfx)
{
   ensure_fb(env);
   return new_bitmap(env, fb_w, fb_h, fb, fb_w);
}

/* gk.app.load_resource(filename), or NULL. */
static jbyteArray load_resource(JNIEnv *env, jstring filename)
{
   jobject app = gk_field(env, "app", "Lpwgk/gkApp;");
   if (!app || !filename) return NULL;
   jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app), "load_resource",
                                     "(Ljava/lang/String;)[B");
   jbyteArray bytes = (*env)->CallObjectMethod(env, app, m, filename);
   if ((*env)->ExceptionCheck(env)) {
      (*env)->ExceptionClear(env);
      return NULL;
   }
   return bytes;
}

/* Decodes PNG or JPEG bytes with ImageIO into a new gkBitmap; NULL when missing or undecodable. */
JNIEXPORT jobject JNICALL Java_pwgk_gkGfx_load_1image(JNIEnv *env, jclass c, jbyteArray bytes)
{
   if (!bytes) return NULL;
   jclass bais = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
   jobject in = (*env)->NewObject(env, bais, (*env)->GetMethodID(env, bais, "<init>", "([B)V"), bytes);
   jclass io = (*env)->FindClass(env, "javax/imageio/ImageIO");
   jobject img = (*env)->CallStaticObjectMethod(env, io, (*env)->GetStaticMethodID(env, io, "read",
      "(Ljava/io/InputStream;)Ljava/awt/image/BufferedImage;"), in);
   if ((*env)->ExceptionCheck(env)) {
      (*env)->ExceptionClear(env);
      return NULL;
   }
   if (!img) return NULL;
   jclass ic = (*env)->GetObjectClass(env, img);
   int w = (*env)->CallIntMethod(env, img, (*env)->GetMethodID(env, ic, "getWidth", "()I"));
   int h = (*env)->CallIntMethod(env, img, (*env)->GetMethodID(env, ic, "getHeight", "()I"));
   jintArray rgb = (*env)->CallObjectMethod(env, img,
      (*env)->GetMethodID(env, ic, "getRGB", "(IIII[III)[I"), 0, 0, w, h, NULL, 0, w);
   jclass bc = global_class(env, &bitmap_class, "pwgk/gkBitmap");
   jobject b = (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "(II)V"), w, h);
   (*env)->SetObjectField(env, b, (*env)->GetFieldID(env, bc, "data", "[I"), rgb);
   return b;
}

/* Decodes a PNG or JPEG resource into a new gkBitmap; NULL when missing or undecodable. */
JNIEXPORT jobject JNICALL Java_pwgk_gkGfx_load_1png(JNIEnv *env, jclass c, jstring filename)
{
   return Java_pwgk_gkGfx_load_1image(env, c, load_resource(env, filename));
}

/* Writes the current frame to filename as a PNG with ImageIO; whether it was written. */
JNIEXPORT jboolean JNICALL Java_pwgk_gkGfx_take_1screenshot(JNIEnv *env, jclass c, jstring filename)
{
   ensure_fb(env);
   if (!fb || !filename) return JNI_FALSE;
   jclass bi = (*env)->FindClass(env, "java/awt/image/BufferedImage");
   jobject img = (*env)->NewObject(env, bi, (*env)->GetMethodID(env, bi, "<init>", "(III)V"),
      fb_w, fb_h, 2 /* TYPE_INT_ARGB */);
   jintArray rgb = (*env)->NewIntArray(env, fb_w * fb_h);
   (*env)->SetIntArrayRegion(env, rgb, 0, fb_w * fb_h, (const jint *) fb);
   (*env)->CallVoidMethod(env, img, (*env)->GetMethodID(env, bi, "setRGB", "(IIII[III)V"),
      0, 0, fb_w, fb_h, rgb, 0, fb_w);
   jclass fc = (*env)->FindClass(env, "java/io/File");
   jobject file = (*env)->NewObject(env, fc,
      (*env)->GetMethodID(env, fc, "<init>", "(Ljava/lang/String;)V"), filename);
   jclass io = (*env)->FindClass(env, "javax/imageio/ImageIO");
   jboolean ok = (*env)->CallStaticBooleanMethod(env, io, (*env)->GetStaticMethodID(env, io,
      "write", "(Ljava/awt/image/RenderedImage;Ljava/lang/String;Ljava/io/File;)Z"),
      img, (*env)->NewStringUTF(env, "png"), file);
   if ((*env)->ExceptionCheck(env)) {
      (*env)->ExceptionClear(env);
      return JNI_FALSE;
   }
   return ok;
}

/*==================================================================
 * Log and program
 *================================================================*/

JNIEXPORT void JNICALL Java_pwgk_gk_log(JNIEnv *env, jclass c, jstring s)
{
   const char *text = (*env)->GetStringUTFChars(env, s, NULL);
   printf("%s\n", text);
   fflush(stdout);
   (*env)->ReleaseStringUTFChars(env, s, text);
}

/* No dialogs here: the message box's title and text go to the log. */
JNIEXPORT void JNICALL Java_pwgk_gk_messagebox__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env,
   jclass c, jstring s, jstring title)
{
   const char *text = (*env)->GetStringUTFChars(env, title, NULL);
   printf("[%s] ", text);
   (*env)->ReleaseStringUTFChars(env, title, text);
   Java_pwgk_gk_log(env, c, s);
}

JNIEXPORT void JNICALL Java_pwgk_gk_messagebox__Ljava_lang_String_2(JNIEnv *env, jclass c, jstring s)
{
   Java_pwgk_gk_log(env, c, s);
}

JNIEXPORT void JNICALL Java_pwgk_gkApp_end_1program(JNIEnv *env, jobject app)
{
   jclass sys = (*env)->FindClass(env, "java/lang/System");
   (*env)->CallStaticVoidMethod(env, sys, (*env)->GetStaticMethodID(env, sys, "exit", "(I)V"), 0);
}

JNIEXPORT void JNICALL Java_pwgk_gkApp_stop_1thread(JNIEnv *env, jclass c, jobject thread)
{
   jmethodID stop = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thread), "stop", "()V");
   (*env)->CallVoidMethod(env, thread, stop);
}

/*==================================================================
 * Sound device: slots that remember a sound's state; nothing is played.
 *================================================================*/

typedef struct { int used, playing, position, repeat; double volume; } Sound;

static Sound *sounds;
static int num_sounds;

static int sound_valid(int i) { return i >= 0 && i < num_sounds && sounds[i].used; }

JNIEXPORT jint JNICALL Java_pwgk_gkAudio_get_1available_1index(JNIEnv *env, jobject audio)
{
   int i = 0;
   while (i < num_sounds && sounds[i].used) i++;
   if (i == num_sounds) {
      int n = num_sounds ? num_sounds * 2 : 32;
      sounds = realloc(sounds, n * sizeof(Sound));
      memset(sounds + num_sounds, 0, (n - num_sounds) * sizeof(Sound));
      num_sounds = n;
   }
   sounds[i].used = 1;
   return i;
}

JNIEXPORT void JNICALL Java_pwgk_gkAudio_unload_1sound(JNIEnv *env, jobject audio, jint i)
{
   if (i >= 0 && i < num_sounds) memset(&sounds[i], 0, sizeof(Sound));
}

JNIEXPORT void JNICALL Java_pwgk_gkAudio_unload_1all_1sounds(JNIEnv *env, jobject audio)
{
   if (sounds) memset(sounds, 0, num_sounds * sizeof(Sound));
}

JNIEXPORT jboolean JNICALL Java_pwgk_gkAudio_native_1set_1sound(JNIEnv *env, jobject audio,
   jint i, jstring filename, jboolean repeat)
{
   if (i < 0 || i >= num_sounds) return JNI_FALSE;
   if (!load_resource(env, filename)) {
      sounds[i].used = 0;
      return JNI_FALSE;
   }
   Sound s = { 1, 0, 0, repeat, 1.0 };
   sounds[i] = s;
   return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_pwgk_gkAudio_native_1set_1duplicate_1sound(JNIEnv *env,
   jobject audio, jint i, jint source)
{
   if (i < 0 || i >= num_sounds) return JNI_FALSE;
   if (!sound_valid(source)) {
      sounds[i].used = 0;
      return JNI_FALSE;
   }
   sounds[i] = sounds[source];
   return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_pwgk_gkAudio_play(JNIEnv *env, jobject audio, jint i)
{
   if (sound_valid(i)) sounds[i].playing = 1;
}

JNIEXPORT void JNICALL Java_pwgk_gkAudio_pause(JNIEnv *env, jobject audio, jint i)
{
   if (sound_valid(i)) sounds[i].playing = 0;
}

JNIEXPORT void JNICALL Java_pwgk_gkAudio_set_1position(JNIEnv *env, jobject audio, jint i, jint ms)
{
   if (sound_valid(i)) sounds[i].position = ms;
}

JNIEXPORT jboolean JNICALL Java_pwgk_gkAudio_is_1playing(JNIEnv *env, jobject audio, jint i)
{
   return sound_valid(i) && sounds[i].playing;
}

JNIEXPORT void JNICALL Java_pwgk_gkAudio_set_1repeat(JNIEnv *env, jobject audio, jint i, jboolean on)
{
   if (sound_valid(i)) sounds[i].repeat = on;
}

JNIEXPORT void JNICALL Java_pwgk_gkAudio_set_1volume(JNIEnv *env, jobject audio, jint i, jdouble v)
{
   if (sound_valid(i)) sounds[i].volume = v;
}
