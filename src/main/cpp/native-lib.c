/*
 * native-lib: image processing for the document scanner.
 *
 * The pure functions work on ARGB pixel buffers (uint32_t, 0xAARRGGBB, row-major, w x h).
 * The JNI wrappers at the end read and create android.graphics.Bitmap objects only through
 * the Bitmap class's Java methods (getWidth, getHeight, getPixels, createBitmap), so the
 * library also runs on a plain JVM.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define PIX_FMT_BW 1
#define PIX_FMT_GRAY8 2
#define PIX_FMT_RGBA32 3

#define RED(p) ((int)(((p) >> 16) & 0xFF))
#define GREEN(p) ((int)(((p) >> 8) & 0xFF))
#define BLUE(p) ((int)((p) & 0xFF))

static inline int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

static inline uint32_t make_rgb(int r, int g, int b)
{
    return 0xFF000000u | ((uint32_t)r << 16) | ((uint32_t)g << 8) | (uint32_t)b;
}

/* Luminance 0.299R + 0.587G + 0.114B, rounded. */
static inline int luma(uint32_t p)
{
    return (299 * RED(p) + 587 * GREEN(p) + 114 * BLUE(p) + 500) / 1000;
}

/* "Paper" score: bright and unsaturated is high. */
static inline float paper_score(int r, int g, int b)
{
    int mx = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
    return 0.299f * r + 0.587f * g + 0.114f * b - 0.7f * (float)(mx - mn);
}

/* ---------------------------------------------------------------------------------------- */
/* Page detection                                                                           */
/* ---------------------------------------------------------------------------------------- */

typedef struct { double x, y; } Pt;
typedef struct { double nx, ny, c; } Line;   /* nx*x + ny*y = c, (nx, ny) unit */

static double cross3(Pt o, Pt a, Pt b) { return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x); }

static int cmp_pt(const void *a, const void *b)
{
    const Pt *p = a, *q = b;
    if (p->x != q->x) return p->x < q->x ? -1 : 1;
    return p->y < q->y ? -1 : (p->y > q->y ? 1 : 0);
}

/* Convex hull (monotone chain) of n points, written to hull; returns its vertex count. */
static int convex_hull(Pt *p, int n, Pt *hull)
{
    int k = 0;
    qsort(p, n, sizeof(Pt), cmp_pt);
    for (int i = 0; i < n; i++) {
        while (k >= 2 && cross3(hull[k - 2], hull[k - 1], p[i]) <= 0) k--;
        hull[k++] = p[i];
    }
    for (int i = n - 2, t = k + 1; i >= 0; i--) {
        while (k >= t && cross3(hull[k - 2], hull[k - 1], p[i]) <= 0) k--;
        hull[k++] = p[i];
    }
    return k > 1 ? k - 1 : k;
}

static double poly_area(const Pt *p, int n)   /* shoelace; > 0 means TL,TR,BR,BL turning (y down) */
{
    double a = 0;
    for (int i = 0; i < n; i++) {
        const Pt *u = &p[i], *v = &p[(i + 1) % n];
        a += u->x * v->y - v->x * u->y;
    }
    return a / 2;
}

/* Total least squares line through points. Returns 0 when there are too few points. */
static int fit_line(const Pt *p, int n, Line *l)
{
    if (n < 3) return 0;
    double mx = 0, my = 0, sxx = 0, sxy = 0, syy = 0;
    for (int i = 0; i < n; i++) { mx += p[i].x; my += p[i].y; }
    mx /= n; my /= n;
    for (int i = 0; i < n; i++) {
        double dx = p[i].x - mx, dy = p[i].y - my;
        sxx += dx * dx; sxy += dx * dy; syy += dy * dy;
    }
    double th = 0.5 * atan2(2 * sxy, sxx - syy);   /* direction of the principal axis */
    l->nx = -sin(th); l->ny = cos(th);
    l->c = l->nx * mx + l->ny * my;
    return 1;
}

/* Line fit that drops outliers: refits on points within max(1, 2.5 * median) residual. */
static int fit_line_robust(Pt *p, int n, Line *l)
{
    if (!fit_line(p, n, l)) return 0;
    double *res = malloc(sizeof(double) * n), *srt = malloc(sizeof(double) * n);
    for (int it = 0; it < 3 && n >= 3; it++) {
        for (int i = 0; i < n; i++) srt[i] = res[i] = fabs(l->nx * p[i].x + l->ny * p[i].y - l->c);
        for (int i = 1; i < n; i++) {          /* insertion sort; n is small */
            double v = srt[i]; int j = i - 1;
            while (j >= 0 && srt[j] > v) { srt[j + 1] = srt[j]; j--; }
            srt[j + 1] = v;
        }
        double lim = fmax(1.0, 2.5 * srt[n / 2]);
        int m = 0;
        for (int i = 0; i < n; i++) if (res[i] <= lim) p[m++] = p[i];
        n = m;
        if (!fit_line(p, n, l)) break;
    }
    free(res); free(srt);
    return n;
}

static int intersect(Line a, Line b, Pt *out)
{
    double det = a.nx * b.ny - a.ny * b.nx;
    if (fabs(det) < 1e-6) return 0;
    out->x = (a.c * b.ny - a.ny * b.c) / det;
    out->y = (a.nx * b.c - a.c * b.nx) / det;
    return 1;
}

static Line line_through(Pt a, Pt b)
{
    double dx = b.x - a.x, dy = b.y - a.y, len = hypot(dx, dy);
    Line l;
    l.nx = -dy / len; l.ny = dx / len; l.c = l.nx * a.x + l.ny * a.y;
    return l;
}

/* Paper score at a real position of the full image, bilinear, clamped to the image. */
static float score_at(const uint32_t *px, int w, int h, double x, double y)
{
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x > w - 1) x = w - 1;
    if (y > h - 1) y = h - 1;
    int x0 = (int)x, y0 = (int)y, x1 = x0 < w - 1 ? x0 + 1 : x0, y1 = y0 < h - 1 ? y0 + 1 : y0;
    float fx = (float)(x - x0), fy = (float)(y - y0);
    uint32_t a = px[(size_t)y0 * w + x0], b = px[(size_t)y0 * w + x1];
    uint32_t c = px[(size_t)y1 * w + x0], d = px[(size_t)y1 * w + x1];
    float top = paper_score(RED(a), GREEN(a), BLUE(a)) * (1 - fx) + paper_score(RED(b), GREEN(b), BLUE(b)) * fx;
    float bot = paper_score(RED(c), GREEN(c), BLUE(c)) * (1 - fx) + paper_score(RED(d), GREEN(d), BLUE(d)) * fx;
    return top * (1 - fy) + bot * fy;
}

/*
 * Refines the side p0 -> p1 (page on the right-hand side when walking TL,TR,BR,BL) at full
 * resolution: along the outward normal, finds where the paper score drops most steeply, at
 * several places along the side, and fits a line through those edge points.
 */
static int refine_side(const uint32_t *px, int w, int h, Pt p0, Pt p1, int range, double tstep,
                       float min_step, Line *out)
{
    enum { NS = 48, TW = 3 };
    double len = hypot(p1.x - p0.x, p1.y - p0.y);
    if (len < 8) return 0;
    double dx = (p1.x - p0.x) / len, dy = (p1.y - p0.y) / len, nx = dy, ny = -dx;
    int np = 2 * range + 1, found = 0;
    float *prof = malloc(sizeof(float) * np);
    Pt pts[NS];
    for (int s = 0; s < NS; s++) {
        double t = 0.1 + 0.8 * s / (NS - 1);
        double bx = p0.x + t * (p1.x - p0.x), by = p0.y + t * (p1.y - p0.y);
        for (int j = 0; j < np; j++) {        /* profile across the edge, averaged along it */
            double o = j - range;
            float acc = 0;
            for (int m = -TW; m <= TW; m++)
                acc += score_at(px, w, h, bx + o * nx + m * tstep * dx, by + o * ny + m * tstep * dy);
            prof[j] = acc / (2 * TW + 1);
        }
        int best = -1;
        float bg = min_step;
        for (int j = 2; j < np - 2; j++) {    /* inside minus outside */
            float g = prof[j - 1] - prof[j + 1];
            if (g > bg) { bg = g; best = j; }
        }
        if (best < 0) continue;
        float gm = prof[best - 2] - prof[best], gp = prof[best] - prof[best + 2];
        double den = gm - 2 * bg + gp, off = den < 0 ? 0.5 * (gm - gp) / den : 0;
        if (off > 0.5) off = 0.5;
        if (off < -0.5) off = -0.5;
        double o = best - range + off;
        pts[found].x = bx + o * nx;
        pts[found].y = by + o * ny;
        found++;
    }
    free(prof);
    if (found < NS / 3) return 0;
    return fit_line_robust(pts, found, out) >= NS / 4;
}

/*
 * Finds a light page: Otsu threshold of the paper score on a downscaled copy, the largest
 * connected bright region with holes filled, the largest quadrilateral on its convex hull, sides
 * refitted on the region's outline, then refined on the full image. Writes corners in the
 * order TL, TR, BR, BL; returns 1 when a page was found.
 */
static int find_corners(const uint32_t *px, int w, int h, double cx[4], double cy[4])
{
    if (w < 32 || h < 32) return 0;
    int k = ((w > h ? w : h) + 359) / 360;
    int sw = w / k, sh = h / k, n = sw * sh, ok = 0;
    float *sc = malloc(sizeof(float) * n), *bl = malloc(sizeof(float) * n);
    uint8_t *mask = malloc(n), *tmp = malloc(n);
    int *stack = malloc(sizeof(int) * n), *label = malloc(sizeof(int) * n);
    Pt *pts = malloc(sizeof(Pt) * 2 * (sw + sh)), *hull = malloc(sizeof(Pt) * (2 * (sw + sh) + 1));

    /* 1. downscale by box averaging into the paper score, then a 3x3 blur */
    for (int y = 0; y < sh; y++)
        for (int x = 0; x < sw; x++) {
            int r = 0, g = 0, b = 0;
            for (int j = 0; j < k; j++) {
                const uint32_t *row = px + (size_t)(y * k + j) * w + x * k;
                for (int i = 0; i < k; i++) { r += RED(row[i]); g += GREEN(row[i]); b += BLUE(row[i]); }
            }
            sc[y * sw + x] = paper_score(r / (k * k), g / (k * k), b / (k * k));
        }
    for (int y = 0; y < sh; y++)
        for (int x = 0; x < sw; x++) {
            float s = 0; int c = 0;
            for (int j = y - 1; j <= y + 1; j++)
                for (int i = x - 1; i <= x + 1; i++)
                    if (i >= 0 && j >= 0 && i < sw && j < sh) { s += sc[j * sw + i]; c++; }
            bl[y * sw + x] = s / c;
        }

    /* 2. Otsu threshold; the two classes must differ clearly */
    int hist[256] = {0};
    for (int i = 0; i < n; i++) hist[clamp255((int)lrintf(bl[i]))]++;
    double sum = 0, sumb = 0, best = -1;
    int wb = 0, thr = 0;
    for (int i = 0; i < 256; i++) sum += (double)i * hist[i];
    for (int t = 0; t < 255; t++) {
        wb += hist[t]; sumb += (double)t * hist[t];
        if (wb == 0 || wb == n) continue;
        double m0 = sumb / wb, m1 = (sum - sumb) / (n - wb), v = (double)wb * (n - wb) * (m1 - m0) * (m1 - m0);
        if (v > best) { best = v; thr = t; }
    }
    {
        double s0 = 0, s1 = 0; int c0 = 0, c1 = 0;
        for (int i = 0; i < 256; i++) {
            if (i <= thr) { s0 += (double)i * hist[i]; c0 += hist[i]; }
            else { s1 += (double)i * hist[i]; c1 += hist[i]; }
        }
        if (c0 == 0 || c1 == 0 || s1 / c1 - s0 / c0 < 30) goto done;
    }

    /* 3. bright mask, opened (3x3 erode then dilate) to drop specks */
    for (int i = 0; i < n; i++) mask[i] = bl[i] > thr + 0.5f;
    for (int pass = 0; pass < 2; pass++) {
        uint8_t want = pass == 0 ? 0 : 1;   /* erode: any 0 around -> 0; dilate: any 1 -> 1 */
        memcpy(tmp, mask, n);
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++) {
                uint8_t v = tmp[y * sw + x];
                for (int j = y - 1; j <= y + 1 && v != want; j++)
                    for (int i = x - 1; i <= x + 1; i++)
                        if (i >= 0 && j >= 0 && i < sw && j < sh && tmp[j * sw + i] == want) { v = want; break; }
                mask[y * sw + x] = v;
            }
    }

    /* 4. largest 4-connected bright component */
    int best_label = -1, best_area = 0, nl = 0;
    for (int i = 0; i < n; i++) label[i] = -1;
    for (int s = 0; s < n; s++) {
        if (!mask[s] || label[s] >= 0) continue;
        int sp = 0, area = 0;
        stack[sp++] = s; label[s] = nl;
        while (sp) {
            int q = stack[--sp], x = q % sw, y = q / sw;
            area++;
            int nb[4] = { x > 0 ? q - 1 : -1, x < sw - 1 ? q + 1 : -1, y > 0 ? q - sw : -1, y < sh - 1 ? q + sw : -1 };
            for (int d = 0; d < 4; d++)
                if (nb[d] >= 0 && mask[nb[d]] && label[nb[d]] < 0) { label[nb[d]] = nl; stack[sp++] = nb[d]; }
        }
        if (area > best_area) { best_area = area; best_label = nl; }
        nl++;
    }
    if (best_label < 0 || best_area < n / 20) goto done;

    /* 5. fill holes: flood the outside from the border; what it cannot reach is page */
    for (int i = 0; i < n; i++) tmp[i] = 0;
    {
        int sp = 0;
        for (int i = 0; i < n; i++) {
            int x = i % sw, y = i / sw;
            if ((x == 0 || y == 0 || x == sw - 1 || y == sh - 1) && label[i] != best_label) { tmp[i] = 1; stack[sp++] = i; }
        }
        while (sp) {
            int q = stack[--sp], x = q % sw, y = q / sw;
            int nb[4] = { x > 0 ? q - 1 : -1, x < sw - 1 ? q + 1 : -1, y > 0 ? q - sw : -1, y < sh - 1 ? q + sw : -1 };
            for (int d = 0; d < 4; d++)
                if (nb[d] >= 0 && !tmp[nb[d]] && label[nb[d]] != best_label) { tmp[nb[d]] = 1; stack[sp++] = nb[d]; }
        }
    }
    int filled = 0;
    for (int i = 0; i < n; i++) { mask[i] = !tmp[i]; filled += mask[i]; }

    /* 6. outline points: per row and column the outermost page pixels, at their outer edge */
    int np = 0;
    for (int y = 0; y < sh; y++) {
        int l = -1, r = -1;
        for (int x = 0; x < sw; x++) if (mask[y * sw + x]) { if (l < 0) l = x; r = x; }
        if (l >= 0) { pts[np].x = l - 0.5; pts[np++].y = y; pts[np].x = r + 0.5; pts[np++].y = y; }
    }
    for (int x = 0; x < sw; x++) {
        int t = -1, b = -1;
        for (int y = 0; y < sh; y++) if (mask[y * sw + x]) { if (t < 0) t = y; b = y; }
        if (t >= 0) { pts[np].x = x; pts[np++].y = t - 0.5; pts[np].x = x; pts[np++].y = b + 0.5; }
    }
    Pt *outline = malloc(sizeof(Pt) * np);
    memcpy(outline, pts, sizeof(Pt) * np);

    /* 7. convex hull; the largest-area quadrilateral on its vertices gives rough corners */
    int nh = convex_hull(pts, np, hull);
    Pt q[4];
    if (nh < 4) { free(outline); goto done; }
    if (poly_area(hull, nh) < 0)
        for (int i = 0; i < nh / 2; i++) { Pt t = hull[i]; hull[i] = hull[nh - 1 - i]; hull[nh - 1 - i] = t; }
    {
        double best_a = -1;
        for (int i = 0; i < nh; i++)
            for (int c = i + 2; c < nh; c++) {   /* diagonal i-c; best vertex on each side of it */
                double a1 = -1, a2 = -1; int j1 = -1, j2 = -1;
                for (int j = i + 1; j < c; j++) {
                    double a = cross3(hull[i], hull[j], hull[c]);
                    if (a > a1) { a1 = a; j1 = j; }
                }
                for (int j = c + 1; j < nh + i; j++) {
                    double a = cross3(hull[c], hull[j % nh], hull[i]);
                    if (a > a2) { a2 = a; j2 = j % nh; }
                }
                if (j1 >= 0 && j2 >= 0 && a1 + a2 > best_a) {
                    best_a = a1 + a2;
                    q[0] = hull[i]; q[1] = hull[j1]; q[2] = hull[c]; q[3] = hull[j2];
                }
            }
        if (best_a <= 0) { free(outline); goto done; }
    }

    /* 8. refit each side on the outline points near it (away from the corners), intersect;
     *    twice, the second time closer to the fitted lines */
    Line side[4];
    Pt *sel = malloc(sizeof(Pt) * np);
    for (int pass = 0; pass < 2; pass++) {
        Pt nq[4];
        for (int s = 0; s < 4; s++) {
            Pt a = q[s], b = q[(s + 1) % 4];
            double len = hypot(b.x - a.x, b.y - a.y);
            int m = 0;
            side[s] = line_through(a, b);
            for (int i = 0; i < np; i++) {
                double t = ((outline[i].x - a.x) * (b.x - a.x) + (outline[i].y - a.y) * (b.y - a.y)) / (len * len);
                double d = fabs(side[s].nx * outline[i].x + side[s].ny * outline[i].y - side[s].c);
                if (t > 0.1 && t < 0.9 && d < (pass == 0 ? 3.0 : 1.5)) sel[m++] = outline[i];
            }
            Line l;
            if (m >= 5 && fit_line(sel, m, &l)) side[s] = l;
        }
        for (int s = 0; s < 4; s++)
            if (!intersect(side[(s + 3) % 4], side[s], &nq[s])) { free(sel); free(outline); goto done; }
        memcpy(q, nq, sizeof(q));
    }
    free(sel); free(outline);

    /* 9. sanity: convex, not tiny, not the whole frame, region fills the quadrilateral */
    double qa = poly_area(q, 4);
    for (int s = 0; s < 4; s++) {
        if (cross3(q[s], q[(s + 1) % 4], q[(s + 2) % 4]) <= 0) goto done;
        if (hypot(q[(s + 1) % 4].x - q[s].x, q[(s + 1) % 4].y - q[s].y) < 8) goto done;
    }
    if (qa < 0.05 * n || qa > 0.95 * n || filled < 0.85 * qa || filled > 1.15 * qa) goto done;

    /* 10. to full-image coordinates; refine each side on the full image */
    Pt f[4], r[4];
    for (int s = 0; s < 4; s++) { f[s].x = (q[s].x + 0.5) * k - 0.5; f[s].y = (q[s].y + 0.5) * k - 0.5; }
    int range = 2 * k + 3;
    for (int s = 0; s < 4; s++) {
        Line l;
        side[s] = line_through(f[s], f[(s + 1) % 4]);
        if (refine_side(px, w, h, f[s], f[(s + 1) % 4], range, k > 2 ? k / 2.0 : 1.0, 8.0f, &l)) {
            double ca = fabs(l.nx * side[s].nx + l.ny * side[s].ny);   /* keep only small changes */
            if (ca > 0.995) side[s] = l;
        }
    }
    for (int s = 0; s < 4; s++) {
        if (!intersect(side[(s + 3) % 4], side[s], &r[s]) || hypot(r[s].x - f[s].x, r[s].y - f[s].y) > 3 * k + 4)
            r[s] = f[s];
    }

    /* 11. order from the top-left corner (smallest x + y), clamp to the image */
    int start = 0;
    for (int s = 1; s < 4; s++) if (r[s].x + r[s].y < r[start].x + r[start].y) start = s;
    for (int s = 0; s < 4; s++) {
        Pt p = r[(start + s) % 4];
        cx[s] = p.x < 0 ? 0 : (p.x > w - 1 ? w - 1 : p.x);
        cy[s] = p.y < 0 ? 0 : (p.y > h - 1 ? h - 1 : p.y);
    }
    ok = 1;
done:
    free(sc); free(bl); free(mask); free(tmp); free(stack); free(label); free(pts); free(hull);
    return ok;
}

/* ---------------------------------------------------------------------------------------- */
/* Perspective correction                                                                   */
/* ---------------------------------------------------------------------------------------- */

/*
 * Maps the quadrilateral (TL, TR, BR, BL) onto an upright rectangle: width is the longer of
 * the top and bottom sides, height the longer of the left and right sides. A homography from
 * the unit square to the quadrilateral gives each output pixel's source position, sampled
 * bilinearly. Returns a malloc'd buffer, or NULL.
 */
static uint32_t *warp_perspective(const uint32_t *src, int w, int h, const double x[4], const double y[4],
                                  int *ow, int *oh)
{
    double top = hypot(x[1] - x[0], y[1] - y[0]), bot = hypot(x[2] - x[3], y[2] - y[3]);
    double lef = hypot(x[3] - x[0], y[3] - y[0]), rig = hypot(x[2] - x[1], y[2] - y[1]);
    int W = (int)lround(top > bot ? top : bot), H = (int)lround(lef > rig ? lef : rig);
    if (W < 1) W = 1;
    if (H < 1) H = 1;

    /* square-to-quad: X = (a u + b v + c) / (g u + h v + 1), Y = (d u + e v + f) / (...) */
    double sx = x[0] - x[1] + x[2] - x[3], sy = y[0] - y[1] + y[2] - y[3];
    double g = 0, hh = 0;
    if (fabs(sx) > 1e-9 || fabs(sy) > 1e-9) {
        double dx1 = x[1] - x[2], dx2 = x[3] - x[2], dy1 = y[1] - y[2], dy2 = y[3] - y[2];
        double det = dx1 * dy2 - dx2 * dy1;
        if (fabs(det) < 1e-12) return NULL;
        g = (sx * dy2 - dx2 * sy) / det;
        hh = (dx1 * sy - sx * dy1) / det;
    }
    double a = x[1] - x[0] + g * x[1], b = x[3] - x[0] + hh * x[3], c = x[0];
    double d = y[1] - y[0] + g * y[1], e = y[3] - y[0] + hh * y[3], f = y[0];

    uint32_t *out = malloc(sizeof(uint32_t) * (size_t)W * H);
    if (!out) return NULL;
    for (int j = 0; j < H; j++) {
        double v = H > 1 ? (double)j / (H - 1) : 0;
        for (int i = 0; i < W; i++) {
            double u = W > 1 ? (double)i / (W - 1) : 0;
            double z = g * u + hh * v + 1;
            double X = (a * u + b * v + c) / z, Y = (d * u + e * v + f) / z;
            if (X < 0) X = 0;
            if (Y < 0) Y = 0;
            if (X > w - 1) X = w - 1;
            if (Y > h - 1) Y = h - 1;
            int x0 = (int)X, y0 = (int)Y, x1 = x0 < w - 1 ? x0 + 1 : x0, y1 = y0 < h - 1 ? y0 + 1 : y0;
            double fx = X - x0, fy = Y - y0;
            uint32_t p00 = src[(size_t)y0 * w + x0], p01 = src[(size_t)y0 * w + x1];
            uint32_t p10 = src[(size_t)y1 * w + x0], p11 = src[(size_t)y1 * w + x1];
            uint32_t res = 0;
            for (int sh = 0; sh < 32; sh += 8) {   /* each channel, alpha included */
                double t0 = ((p00 >> sh) & 0xFF) * (1 - fx) + ((p01 >> sh) & 0xFF) * fx;
                double t1 = ((p10 >> sh) & 0xFF) * (1 - fx) + ((p11 >> sh) & 0xFF) * fx;
                res |= (uint32_t)clamp255((int)(t0 * (1 - fy) + t1 * fy + 0.5)) << sh;
            }
            out[(size_t)j * W + i] = res;
        }
    }
    *ow = W; *oh = H;
    return out;
}

/* ---------------------------------------------------------------------------------------- */
/* Filters                                                                                  */
/* ---------------------------------------------------------------------------------------- */

static void gray_conversion(const uint32_t *src, uint32_t *dst, size_t n)
{
    for (size_t i = 0; i < n; i++) {
        int y = luma(src[i]);
        dst[i] = make_rgb(y, y, y);
    }
}

/*
 * Adaptive threshold: a pixel is black when it is darker than the mean of its window
 * (from an integral image) by more than an offset, otherwise white.
 */
static int bw_conversion(const uint32_t *src, uint32_t *dst, int w, int h)
{
    size_t W1 = (size_t)w + 1;
    uint32_t *ii = calloc(W1 * (h + 1), sizeof(uint32_t));   /* sums wrap mod 2^32; window differences stay exact */
    if (!ii) return 0;
    for (int y = 0; y < h; y++) {
        uint32_t rs = 0;
        for (int x = 0; x < w; x++) {
            rs += (uint32_t)luma(src[(size_t)y * w + x]);
            ii[(y + 1) * W1 + x + 1] = ii[y * W1 + x + 1] + rs;
        }
    }
    int r = (w > h ? w : h) / 24;
    if (r < 5) r = 5;
    for (int y = 0; y < h; y++) {
        int y0 = y - r < 0 ? 0 : y - r, y1 = y + r + 1 > h ? h : y + r + 1;
        for (int x = 0; x < w; x++) {
            int x0 = x - r < 0 ? 0 : x - r, x1 = x + r + 1 > w ? w : x + r + 1;
            uint32_t s = ii[y1 * W1 + x1] - ii[y0 * W1 + x1] - ii[y1 * W1 + x0] + ii[y0 * W1 + x0];
            double mean = (double)s / ((double)(x1 - x0) * (y1 - y0));
            double off = mean * 0.12 > 8 ? mean * 0.12 : 8;
            dst[(size_t)y * w + x] = luma(src[(size_t)y * w + x]) < mean - off ? 0xFF000000u : 0xFFFFFFFFu;
        }
    }
    free(ii);
    return 1;
}

/*
 * Paper to white: per block of the image, the paper colour is the mean colour of its
 * brightest 10% of pixels; blocks take the brightest of their neighbours (for blocks
 * covered by ink), are smoothed, and interpolated per pixel. Each channel is divided by
 * the paper colour and stretched so that paper becomes white.
 */
static int whiten_background(const uint32_t *src, uint32_t *dst, int w, int h)
{
    int B = (w > h ? w : h) / 32;
    if (B < 8) B = 8;
    int bw = (w + B - 1) / B, bh = (h + B - 1) / B, nb = bw * bh;
    float *bg = malloc(sizeof(float) * 4 * nb), *bg2 = malloc(sizeof(float) * 4 * nb);  /* R, G, B, Y */
    if (!bg || !bg2) { free(bg); free(bg2); return 0; }

    for (int by = 0; by < bh; by++)
        for (int bx = 0; bx < bw; bx++) {
            int hist[256] = {0}, cnt = 0, x0 = bx * B, y0 = by * B;
            int x1 = x0 + B > w ? w : x0 + B, y1 = y0 + B > h ? h : y0 + B;
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++) { hist[luma(src[(size_t)y * w + x])]++; cnt++; }
            int t = 255, acc = 0, need = cnt / 10 > 0 ? cnt / 10 : 1;
            while (t > 0 && (acc += hist[t]) < need) t--;
            double r = 0, g = 0, b = 0; int m = 0;
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++) {
                    uint32_t p = src[(size_t)y * w + x];
                    if (luma(p) >= t) { r += RED(p); g += GREEN(p); b += BLUE(p); m++; }
                }
            float *o = bg + 4 * (by * bw + bx);
            o[0] = (float)(r / m); o[1] = (float)(g / m); o[2] = (float)(b / m);
            o[3] = 0.299f * o[0] + 0.587f * o[1] + 0.114f * o[2];
        }
    /* brightest neighbour (3x3), then 3x3 mean */
    for (int pass = 0; pass < 2; pass++) {
        float *in = pass == 0 ? bg : bg2, *out = pass == 0 ? bg2 : bg;
        for (int by = 0; by < bh; by++)
            for (int bx = 0; bx < bw; bx++) {
                float s[4] = {0, 0, 0, 0}; int c = 0, bi = by * bw + bx;
                for (int j = by - 1; j <= by + 1; j++)
                    for (int i = bx - 1; i <= bx + 1; i++) {
                        if (i < 0 || j < 0 || i >= bw || j >= bh) continue;
                        const float *v = in + 4 * (j * bw + i);
                        if (pass == 0) { if (v[3] > in[4 * bi + 3] && v[3] > s[3]) memcpy(s, v, sizeof(s)); }
                        else { for (int ch = 0; ch < 4; ch++) s[ch] += v[ch]; c++; }
                    }
                if (pass == 0) memcpy(out + 4 * bi, s[3] > 0 ? s : in + 4 * bi, sizeof(s));
                else for (int ch = 0; ch < 4; ch++) out[4 * bi + ch] = s[ch] / c;
            }
    }

    /* per pixel: bilinear paper colour between block centres, divide, stretch */
    const float lo = 0.04f, hi = 0.92f;
    for (int y = 0; y < h; y++) {
        float fy = (y + 0.5f) / B - 0.5f;
        int y0 = fy < 0 ? 0 : (int)fy, y1 = y0 + 1 < bh ? y0 + 1 : y0;
        float wy = fy - y0; wy = wy < 0 ? 0 : (wy > 1 ? 1 : wy);
        for (int x = 0; x < w; x++) {
            float fx = (x + 0.5f) / B - 0.5f;
            int x0 = fx < 0 ? 0 : (int)fx, x1 = x0 + 1 < bw ? x0 + 1 : x0;
            float wx = fx - x0; wx = wx < 0 ? 0 : (wx > 1 ? 1 : wx);
            uint32_t p = src[(size_t)y * w + x];
            int v[3] = { RED(p), GREEN(p), BLUE(p) }, o[3];
            for (int ch = 0; ch < 3; ch++) {
                float b00 = bg[4 * (y0 * bw + x0) + ch], b01 = bg[4 * (y0 * bw + x1) + ch];
                float b10 = bg[4 * (y1 * bw + x0) + ch], b11 = bg[4 * (y1 * bw + x1) + ch];
                float paper = (b00 * (1 - wx) + b01 * wx) * (1 - wy) + (b10 * (1 - wx) + b11 * wx) * wy;
                float ratio = v[ch] / (paper > 1 ? paper : 1);
                o[ch] = clamp255((int)lrintf(255 * (ratio - lo) / (hi - lo)));
            }
            dst[(size_t)y * w + x] = make_rgb(o[0], o[1], o[2]);
        }
    }
    free(bg); free(bg2);
    return 1;
}

/* Median of 9 values by a fixed exchange network. */
static inline uint8_t med9(uint8_t *p)
{
#define SRT(a, b) if (p[a] > p[b]) { uint8_t t = p[a]; p[a] = p[b]; p[b] = t; }
    SRT(1, 2) SRT(4, 5) SRT(7, 8) SRT(0, 1) SRT(3, 4) SRT(6, 7) SRT(1, 2) SRT(4, 5) SRT(7, 8)
    SRT(0, 3) SRT(5, 8) SRT(4, 7) SRT(3, 6) SRT(1, 4) SRT(2, 5) SRT(4, 7) SRT(4, 2) SRT(6, 4) SRT(4, 2)
#undef SRT
    return p[4];
}

/* 3x3 median of a plane, borders replicated. */
static void median3(const uint8_t *in, uint8_t *out, int w, int h)
{
    for (int y = 0; y < h; y++) {
        const uint8_t *r0 = in + (size_t)(y > 0 ? y - 1 : y) * w, *r1 = in + (size_t)y * w;
        const uint8_t *r2 = in + (size_t)(y < h - 1 ? y + 1 : y) * w;
        for (int x = 0; x < w; x++) {
            int xl = x > 0 ? x - 1 : x, xr = x < w - 1 ? x + 1 : x;
            uint8_t p[9] = { r0[xl], r0[x], r0[xr], r1[xl], r1[x], r1[xr], r2[xl], r2[x], r2[xr] };
            out[(size_t)y * w + x] = med9(p);
        }
    }
}

/* Mild unsharp mask: v + 0.5 * (v - 3x3 mean), in place through a copy. */
static void unsharp3(uint8_t *pl, uint8_t *tmp, int w, int h)
{
    memcpy(tmp, pl, (size_t)w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int s = 0, c = 0;
            for (int j = (y > 0 ? y - 1 : y); j <= (y < h - 1 ? y + 1 : y); j++)
                for (int i = (x > 0 ? x - 1 : x); i <= (x < w - 1 ? x + 1 : x); i++) { s += tmp[(size_t)j * w + i]; c++; }
            int v = tmp[(size_t)y * w + x];
            pl[(size_t)y * w + x] = (uint8_t)clamp255(v + (v * c - s) / (2 * c));
        }
}

/*
 * Speck removal and text enhancement. BW: 3x3 median of the binarised image, output black
 * and white only. Grey / colour: 3x3 median (per channel), a contrast stretch between the
 * 1% and 99% luminance levels (same mapping for every channel), then a mild unsharp mask.
 */
static int noise_remove_enhance(const uint32_t *src, uint32_t *dst, int w, int h, int fmt)
{
    size_t n = (size_t)w * h;
    int nch = fmt == PIX_FMT_RGBA32 ? 3 : 1;
    uint8_t *pl = malloc(n * (nch + 1));
    if (!pl) return 0;
    uint8_t *tmp = pl + n * nch;

    for (int ch = 0; ch < nch; ch++) {
        uint8_t *p = pl + n * ch;
        for (size_t i = 0; i < n; i++) {
            uint32_t s = src[i];
            if (fmt == PIX_FMT_BW) tmp[i] = luma(s) < 128 ? 0 : 255;
            else if (nch == 1) tmp[i] = (uint8_t)luma(s);
            else tmp[i] = (uint8_t)((s >> (16 - 8 * ch)) & 0xFF);
        }
        median3(tmp, p, w, h);
    }
    if (fmt != PIX_FMT_BW) {
        int hist[256] = {0}, lo = 0, hi = 255;
        for (size_t i = 0; i < n; i++)
            hist[nch == 3 ? (299 * pl[i] + 587 * pl[n + i] + 114 * pl[2 * n + i] + 500) / 1000 : pl[i]]++;
        size_t acc = 0;
        while (lo < 255 && (acc += hist[lo]) < n / 100) lo++;
        acc = 0;
        while (hi > 0 && (acc += hist[hi]) < n / 100) hi--;
        if (hi - lo >= 32) {
            uint8_t map[256];
            for (int v = 0; v < 256; v++) map[v] = (uint8_t)clamp255((v - lo) * 255 / (hi - lo));
            for (size_t i = 0; i < n * nch; i++) pl[i] = map[pl[i]];
        }
        for (int ch = 0; ch < nch; ch++) unsharp3(pl + n * ch, tmp, w, h);
    }
    for (size_t i = 0; i < n; i++)
        dst[i] = nch == 3 ? make_rgb(pl[i], pl[n + i], pl[2 * n + i]) : make_rgb(pl[i], pl[i], pl[i]);
    free(pl);
    return 1;
}

/* ---------------------------------------------------------------------------------------- */
/* JNI                                                                                      */
/* ---------------------------------------------------------------------------------------- */

/* Copies a Bitmap's pixels into a malloc'd ARGB buffer through Bitmap.getPixels. */
static uint32_t *read_bitmap(JNIEnv *env, jobject bmp, int *pw, int *ph)
{
    if (!bmp) return NULL;
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID gw = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID gh = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID gp = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!gw || !gh || !gp) return NULL;
    int w = (*env)->CallIntMethod(env, bmp, gw);
    if ((*env)->ExceptionCheck(env)) return NULL;
    int h = (*env)->CallIntMethod(env, bmp, gh);
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0 || (long long)w * h > INT_MAX) return NULL;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (!arr) return NULL;
    (*env)->CallVoidMethod(env, bmp, gp, arr, 0, w, 0, 0, w, h);
    uint32_t *buf = NULL;
    if (!(*env)->ExceptionCheck(env) && (buf = malloc(sizeof(uint32_t) * (size_t)w * h)) != NULL)
        (*env)->GetIntArrayRegion(env, arr, 0, w * h, (jint *)buf);
    (*env)->DeleteLocalRef(env, arr);
    *pw = w; *ph = h;
    return buf;
}

/* New ARGB_8888 Bitmap from a buffer (Bitmap.createBitmap(int[], w, h, Config)); frees buf. */
static jobject make_bitmap(JNIEnv *env, jobject like, uint32_t *buf, int w, int h)
{
    jobject res = NULL;
    if (!buf) return NULL;
    jclass cls = (*env)->GetObjectClass(env, like);
    jclass ccls = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jintArray arr = ccls ? (*env)->NewIntArray(env, w * h) : NULL;
    if (arr) {
        jfieldID fid = (*env)->GetStaticFieldID(env, ccls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
        jmethodID cm = (*env)->GetStaticMethodID(env, cls, "createBitmap",
                "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
        if (fid && cm) {
            jobject cfg = (*env)->GetStaticObjectField(env, ccls, fid);
            (*env)->SetIntArrayRegion(env, arr, 0, w * h, (const jint *)buf);
            res = (*env)->CallStaticObjectMethod(env, cls, cm, arr, w, h, cfg);
            (*env)->DeleteLocalRef(env, cfg);
        }
        (*env)->DeleteLocalRef(env, arr);
    }
    if (ccls) (*env)->DeleteLocalRef(env, ccls);
    (*env)->DeleteLocalRef(env, cls);
    free(buf);
    return res;
}

/* Runs a whole-image filter: read, filter into a new buffer, wrap as a new Bitmap. */
static jobject run_filter(JNIEnv *env, jobject bmp, int which, int arg)
{
    int w, h, ok;
    uint32_t *src = read_bitmap(env, bmp, &w, &h);
    if (!src) return NULL;
    size_t n = (size_t)w * h;
    uint32_t *dst = malloc(sizeof(uint32_t) * n);
    if (!dst) { free(src); return NULL; }
    switch (which) {
    case 0: gray_conversion(src, dst, n); ok = 1; break;
    case 1: ok = bw_conversion(src, dst, w, h); break;
    case 2: ok = whiten_background(src, dst, w, h); break;
    default: ok = noise_remove_enhance(src, dst, w, h, arg); break;
    }
    free(src);
    if (!ok) { free(dst); return NULL; }
    return make_bitmap(env, bmp, dst, w, h);
}

JNIEXPORT jstring JNICALL
Java_com_ixletra_xyimaging_xyscan_NativeJNI_stringFromJNI(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    return (*env)->NewStringUTF(env, "native-lib: document image processing");
}

JNIEXPORT jint JNICALL
Java_com_ixletra_xyimaging_xyscan_NativeJNI_GetCorners(JNIEnv *env, jobject thiz, jobject bitmap,
                                                        jintArray cornerX, jintArray cornerY)
{
    (void)thiz;
    int w, h, found = 0;
    if (!cornerX || !cornerY || (*env)->GetArrayLength(env, cornerX) < 4 || (*env)->GetArrayLength(env, cornerY) < 4)
        return 0;
    uint32_t *px = read_bitmap(env, bitmap, &w, &h);
    if (!px) return 0;
    double cx[4], cy[4];
    if (find_corners(px, w, h, cx, cy)) {
        jint xs[4], ys[4];
        for (int i = 0; i < 4; i++) { xs[i] = (jint)lround(cx[i]); ys[i] = (jint)lround(cy[i]); }
        (*env)->SetIntArrayRegion(env, cornerX, 0, 4, xs);
        (*env)->SetIntArrayRegion(env, cornerY, 0, 4, ys);
        found = 1;
    }
    free(px);
    return found;
}

JNIEXPORT jobject JNICALL
Java_com_ixletra_xyimaging_xyscan_NativeJNI_CorrectPerspectiveDistortion(JNIEnv *env, jobject thiz, jobject bitmap,
                                                                          jintArray x, jintArray y)
{
    (void)thiz;
    int w, h, ow = 0, oh = 0;
    jint xs[4], ys[4];
    if (!x || !y || (*env)->GetArrayLength(env, x) < 4 || (*env)->GetArrayLength(env, y) < 4) return NULL;
    (*env)->GetIntArrayRegion(env, x, 0, 4, xs);
    (*env)->GetIntArrayRegion(env, y, 0, 4, ys);
    uint32_t *src = read_bitmap(env, bitmap, &w, &h);
    if (!src) return NULL;
    double dx[4], dy[4];
    for (int i = 0; i < 4; i++) { dx[i] = xs[i]; dy[i] = ys[i]; }
    uint32_t *out = warp_perspective(src, w, h, dx, dy, &ow, &oh);
    free(src);
    return make_bitmap(env, bitmap, out, ow, oh);
}

JNIEXPORT jobject JNICALL
Java_com_ixletra_xyimaging_xyscan_NativeJNI_GrayConversion(JNIEnv *env, jobject thiz, jobject bitmap)
{
    (void)thiz;
    return run_filter(env, bitmap, 0, 0);
}

JNIEXPORT jobject JNICALL
Java_com_ixletra_xyimaging_xyscan_NativeJNI_BWConversion(JNIEnv *env, jobject thiz, jobject bitmap)
{
    (void)thiz;
    return run_filter(env, bitmap, 1, 0);
}

JNIEXPORT jobject JNICALL
Java_com_ixletra_xyimaging_xyscan_NativeJNI_WhitenBackground(JNIEnv *env, jobject thiz, jobject bitmap)
{
    (void)thiz;
    return run_filter(env, bitmap, 2, 0);
}

JNIEXPORT jobject JNICALL
Java_com_ixletra_xyimaging_xyscan_NativeJNI_NoiseRemoveEnhanceText(JNIEnv *env, jobject thiz, jobject bitmap,
                                                                    jint pixFormat)
{
    (void)thiz;
    return run_filter(env, bitmap, 3, pixFormat);
}
