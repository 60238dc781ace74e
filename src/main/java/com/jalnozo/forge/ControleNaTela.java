/*
 * Draws an on-screen gamepad over the view and turns multi-touch input into calls on ControleMGS2,
 * or, in editor mode, lets the user move and resize each control. Image buttons live in Area
 * objects, while the DPAD and two sticks use their own boxes. posicionar builds the default layout
 * when the view gets a size and copies it into padrao. aplicar then rebuilds every live box from
 * those defaults, the global scale and each item's Personal entry. onTouchEvent either routes to
 * editarToque or tracks each pointer id through pegar, mover and soltar. Customisation is read in
 * the constructor and written only when salvar is called.
 */
package com.jalnozo.forge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* Controle na tela. Os BOTÕES (A/B/X/Y, START etc) e a cruzeta são imagens
 * PNG dos assets; os analógicos (anel+bolinha) são desenhados em vetor.
 * Hit-test por CAIXA, com folga.
 *
 * Tem DOIS “jeitos”: JOGAR (sem edição) e EDITOR (escolhe um elemento, MOVE
 * arrastando 1 dedo, REDIMENSIONA com o PINÇO de 2 dedos, nunca sai da
 * tela) — as escalas/posições PERSONALIZADAS de cada item somam-se à
 * escala GERAL, e tudo é salvo no prefs do Android. */
public class ControleNaTela extends View {

    /* ordem dos elementos; no editor o hit-test procura do fim para o
     * começo. */
    public static final String[] NOMES = {
            "A", "B", "X", "Y", "LB", "RB", "LT", "RT",
            "START", "BACK", "L3", "R3", "DPAD", "ANALOG_E", "ANALOG_D" };

    /** nome amigável para a tela de opções */
    public static String rotulo(String nome) {
        switch (nome) {
            // START and BACK return fixed text, the stick and DPAD names go through Textos.t, and
            // any other name, including unknown ones, goes through Textos.f with the name as its
            // argument.
            case "ANALOG_D": return Textos.t("Analógico direito");
            case "ANALOG_E": return Textos.t("Analógico esquerdo");
            case "BACK": return "Back";
            case "DPAD": return Textos.t("Direcional");
            case "START": return "Start";
            default: return Textos.f("Botão %s", nome);
        }
    }

    /** opacidade padrão (%) da arte */
    public static final int OPACIDADE_PADRAO = 62;

    public interface AoSelecionar { void selecionou(String nome); }

    /* ---------- botão desenhado por imagem ---------- */
    private static final class Area {
        /**
         * Element key shared with NOMES, the padrao and personal maps, and the "ctl_p_" preference
         * keys.
         */
        final String nome;
        /**
         * May be null when the asset fails to load; desenhar then skips it, but the box still
         * takes touches.
         */
        final Bitmap bitmap;
        /**
         * Mask passed to ControleMGS2.botao; the two triggers use 0 because they go through
         * gatilho instead.
         */
        final int bit;
        /**
         * TRUE is LT and FALSE is RT, passed as the side argument of ControleMGS2.gatilho.
         */
        final Boolean gatilhoEsquerdo; /* nulo = botão digital */
        final RectF caixa = new RectF();
        /**
         * Pointer id holding this button, or -1; it marks the button as pressed for drawing and
         * keeps a second finger from taking it.
         */
        int dedo = -1;
        Area(String n, Bitmap b, int bi, Boolean g) {
            nome = n; bitmap = b; bit = bi; gatilhoEsquerdo = g;
        }
    }

    /**
     * Only the twelve image buttons; DPAD, ANALOG_E and ANALOG_D are not in this list, so code
     * that walks it never sees them.
     */
    private final List<Area> areas = new ArrayList<Area>();
    /**
     * Picks the DPAD image only; the bits sent to ControleMGS2 are decided separately in cruzeta.
     */
    private int dpadFace = 0; /* 0=neutro,1=cima,2=baixo,3=esq,4=dir */

    private final RectF caixaDpad = new RectF();
    private final RectF caixaAnalogE = new RectF();
    private final RectF caixaAnalogD = new RectF();
    /**
     * Default boxes from the last posicionar, kept apart from the live boxes so that aplicar can
     * always start again from the unscaled layout.
     */
    private final HashMap<String, RectF> padrao = new HashMap<String, RectF>();

    /** personalização de UM botão: posição (fração da tela: centro X/Y) + escala
     *  própria. NaN nas coordenadas = posição padrão. */
    private static final class Personal {
        float cx = Float.NaN, cy = Float.NaN, escala = 1f;
    }

    /**
     * Holds only items the user has touched; items with no entry use the default centre and a
     * scale of 1.
     */
    private final HashMap<String, Personal> personal = new HashMap<String, Personal>();
    private float   escalaGeral = 1f;
    private int     opacidade   = OPACIDADE_PADRAO;
    /**
     * Stay 0 until the first onSizeChanged, and aplicar does nothing while larg is 0, so changes
     * made before layout only take effect then.
     */
    private float   larg, alt;

    /* toques */
    private int dedoDpad = -1, dedoAnalogE = -1, dedoAnalogD = -1;
    /* posição do analógico (-1..1) */
    private float analogEx, analogEy, analogDx, analogDy;

    /**
     * Shared by bitmap drawing and the vector sticks; each user sets alpha or colour and style
     * before drawing.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Separate paint for the editor frames and labels, so their stroke settings don't leak into
     * the control art.
     */
    private final Paint pm = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dens;
    public final boolean editando; // editor no menu (arrastar/redimensionar)
    private boolean vibrar;

    public ControleNaTela(Context ctx, boolean modoEditor) {
        super(ctx);
        editando = modoEditor;
        // Used by dp() to turn density-independent sizes into pixels.
        dens = getResources().getDisplayMetrics().density;
        p.setFilterBitmap(true);
        areas.add(new Area("A", bm("pad_a"), 4096, null));
        areas.add(new Area("B", bm("pad_b"), 8192, null));
        areas.add(new Area("X", bm("pad_x"), 16384, null));
        areas.add(new Area("Y", bm("pad_y"), 32768, null));
        areas.add(new Area("LB", bm("pad_lb"), 256, null));
        areas.add(new Area("RB", bm("pad_rb"), 512, null));
        areas.add(new Area("LT", bm("pad_lt"), 0, Boolean.TRUE));
        areas.add(new Area("RT", bm("pad_rt"), 0, Boolean.FALSE));
        areas.add(new Area("START", bm("pad_start"), 16, null));
        areas.add(new Area("BACK", bm("pad_back"), 32, null));
        areas.add(new Area("L3", bm("pad_l3"), 64, null));
        areas.add(new Area("R3", bm("pad_r3"), 128, null));
        dpad = bm("pad_dpad");
        dpadCima = bm("pad_dpad_cima");
        dpadBaixo = bm("pad_dpad_baixo");
        dpadEsq = bm("pad_dpad_esq");
        dpadDir = bm("pad_dpad_dir");
        vibrar = AjustesMGS2.vibrar(ctx);
        // Only reads saved values; boxes don't exist until onSizeChanged calls posicionar.
        carregar();
    }

    private final Bitmap dpad;
    private final Bitmap dpadCima, dpadBaixo, dpadEsq, dpadDir;

    /**
     * Loads controles/<nome>.png from the assets; any failure returns null instead of throwing.
     */
    private Bitmap bm(String nome) {
        try {
            InputStream is = getContext().getAssets().open("controles/" + nome + ".png");
            Bitmap b = BitmapFactory.decodeStream(is);
            is.close();
            return b;
        } catch (Exception e) { return null; }
    }

    private float dp(float d) { return d * dens; }

    /**
     * Unknown names get a fresh empty RectF, so set() on it is lost and contains() on it is false.
     */
    private RectF caixa(String nome) {
        switch (nome) {
            case "DPAD": return caixaDpad;
            case "ANALOG_E": return caixaAnalogE;
            case "ANALOG_D": return caixaAnalogD;
            default:
                for (Area a : areas) if (a.nome.equals(nome)) return a.caixa;
                return new RectF();
        }
    }

    /* ---------- API do editor ---------- */

    public float escalaGeral() { return escalaGeral; }

    public void setEscalaGeral(float e) {
        // Kept between 0.5 and 2; it multiplies every item's own scale.
        escalaGeral = Math.max(0.5f, Math.min(2.0f, e));
        aplicar(); invalidate();
    }

    public int opacidade() { return opacidade; }

    public void setOpacidade(int o) {
        // Kept between 10 and 100 percent; only the drawing changes, not the layout.
        opacidade = Math.max(10, Math.min(100, o));
        invalidate();
    }

    /** elemento escolhido no momento ("A".., "ANALOG_E"…) ou nulo */
    private String selecionado;
    /**
     * Called on each touch-down in the editor, with null when nothing was hit, and again on each
     * pinch step.
     */
    public AoSelecionar aoSelecionar;

    public String selecionado() { return selecionado; }

    /**
     * Reports the item's own factor only, without escalaGeral.
     */
    public float escalaDe(String nome) {
        Personal s = personal.get(nome);
        return s == null ? 1f : s.escala;
    }

    public void definirEscala(String nome, float e) {
        Personal s = personal.get(nome);
        if (s == null) { s = new Personal(); personal.put(nome, s); }
        // Item scale stays between 0.4 and 2.5; with the global limits the drawn size ranges from
        // 0.2 to 5 times the default.
        s.escala = Math.max(0.4f, Math.min(2.5f, e));
        aplicar(); invalidate();
    }

    /** descarta TODA a personalização (posições e tamanhos voltam ao
     *  layout padrão) e reseta geral/opacidade. */
    public void restaurar() {
        // Nothing is written here; the cleared state only reaches the preferences if salvar is
        // called afterwards.
        personal.clear();
        escalaGeral = 1f; opacidade = OPACIDADE_PADRAO;
        aplicar(); invalidate();
    }

    public void salvar() {
        SharedPreferences.Editor ed = AjustesMGS2.de(getContext()).edit();
        // Every known key is removed first, so items cleared by restaurar lose their saved entry
        // too.
        for (String n : NOMES) ed.remove("ctl_p_" + n);
        for (String n : personal.keySet()) {
            Personal s = personal.get(n);
            // Stored as "cx;cy;escala"; an unmoved item keeps NaN coordinates and is written as
            // the text NaN, which Float.parseFloat reads back as NaN.
            ed.putString("ctl_p_" + n, s.cx + ";" + s.cy + ";" + s.escala);
        }
        ed.putFloat("ctl_geral", escalaGeral);
        ed.putInt("ctl_opacidade", opacidade);
        ed.apply();
    }

    private void carregar() {
        SharedPreferences pr = AjustesMGS2.de(getContext());
        for (String n : NOMES) {
            String s = pr.getString("ctl_p_" + n, null);
            if (s == null) continue;
            String[] partes = s.split(";");
            // Any value not split into exactly three parts is ignored, and that item keeps its
            // defaults.
            if (partes.length != 3) continue;
            Personal sp = new Personal();
            // A field that fails to parse keeps its Personal default (NaN position or scale 1)
            // while the other fields are still used.
            try { sp.cx = Float.parseFloat(partes[0]); } catch (Exception e) {}
            try { sp.cy = Float.parseFloat(partes[1]); } catch (Exception e) {}
            try { sp.escala = Float.parseFloat(partes[2]); } catch (Exception e) {}
            personal.put(n, sp);
        }
        // Loaded values are used as stored, without the limits that setEscalaGeral and
        // setOpacidade apply.
        escalaGeral = pr.getFloat("ctl_geral", 1f);
        opacidade = pr.getInt("ctl_opacidade", OPACIDADE_PADRAO);
    }

    /* ---------- layout ---------- */

    /** aplica personalização (escala geral * escala do item; posição
     *  personalizada em fração da tela, senão o centro padrão). */
    private void aplicar() {
        // Nothing to do before the first layout, since padrao is empty and the fractions need a
        // screen size.
        if (larg <= 0) return;
        for (String nome : NOMES) {
            RectF base = padrao.get(nome);
            if (base == null) continue;
            Personal s = personal.get(nome);
            // The box grows around its centre; for example a 38dp button with item scale 1.5 and
            // global scale 0.8 becomes 45.6dp.
            float esc = (s == null ? 1f : s.escala) * escalaGeral;
            float w = base.width() * esc, h = base.height() * esc;
            // Custom positions are fractions of the view, so they follow the view when its size
            // changes; 0.42 on a 1000px width is x = 420.
            float cx = (s != null && !Float.isNaN(s.cx)) ? s.cx * larg
                    : base.centerX();
            float cy = (s != null && !Float.isNaN(s.cy)) ? s.cy * alt
                    : base.centerY();
            /* mantém a caixa dentro da tela */
            cx = Math.max(w / 2, Math.min(Math.max(w / 2, larg - w / 2), cx));
            // Same clamp as for cx: with alt = 600, h = 100 and cy = 580 the upper bound is 550,
            // so the box ends at the bottom edge. If h exceeds alt the bound is raised to h/2,
            // pinning the box to the top.
            cy = Math.max(h / 2, Math.min(Math.max(h / 2, alt - h / 2), cy));
            caixa(nome).set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Every size change rebuilds the defaults and then applies the saved customisation again.
        posicionar(w, h);
    }

    private void posicionar(float w, float h) {
        // All sizes below are in dp and converted to pixels, so the layout keeps its physical size
        // across densities.
        float m = dp(16); // margem das bordas
        float ladoAnalogico = dp(76);

        // gatilhos e ombros no topo; analógicos, cruzeta e botões de face
        // embaixo.
        float ltw = dp(40), lth = dp(56), lbw = dp(70), lbh = dp(28);
        float statusGap = dp(10);
        // Triggers are 40x56dp at the top corners, 10dp further in than the bumpers, which sit 6dp
        // under them.
        pos("LT", m + statusGap, m, ltw, lth);
        pos("LB", m, m + lth + dp(6), lbw, lbh);
        pos("RT", w - m - ltw - statusGap, m, ltw, lth);
        pos("RB", w - m - lbw, m + lth + dp(6), lbw, lbh);

        float baixo = h - m;
        float stickSide = dp(70), ladoDpad = dp(70);
        float btnFace = dp(38), startSize = dp(30);
        // Leaves room for the left stick above the DPAD with a 16dp gap between them.
        float stickTop = baixo - ladoAnalogico - stickSide - dp(16);
        float dpadTop = baixo - ladoDpad;
        float faceRight = w - m - dp(62);
        // Centre of the face diamond: 142dp above the bottom margin and 62dp in from the right
        // margin.
        float faceTop = baixo - ladoAnalogico - dp(16) - dp(50);
        float distXB = dp(34);

        // The left stick box is a ladoAnalogico (76dp) square above the DPAD. The right one is the
        // same size, 28dp in from the right margin and resting on the bottom margin.
        caixaAnalogE.set(m, stickTop, m + ladoAnalogico, stickTop + ladoAnalogico);
        caixaDpad.set(m + dp(20), dpadTop, m + dp(20) + ladoDpad, dpadTop + ladoDpad);
        // Y and A sit 32dp above and below that centre, X and B 34dp to its left and right, each
        // 38dp square.
        pos("Y", faceRight - btnFace / 2f, faceTop - dp(32) - btnFace / 2f, btnFace, btnFace);
        pos("A", faceRight - btnFace / 2f, faceTop + dp(32) - btnFace / 2f, btnFace, btnFace);
        pos("X", faceRight - distXB - btnFace / 2f, faceTop - btnFace / 2f, btnFace, btnFace);
        pos("B", faceRight + distXB - btnFace / 2f, faceTop - btnFace / 2f, btnFace, btnFace);
        caixaAnalogD.set(w - m - ladoAnalogico - dp(28), baixo - ladoAnalogico, w - m - dp(28), baixo);

        // L3 and R3 are 34dp squares, 10dp outside the inner edge of their stick and vertically
        // centred on it.
        pos("L3", caixaAnalogE.right + dp(10), caixaAnalogE.centerY() - dp(17), dp(34), dp(34));
        pos("R3", caixaAnalogD.left - dp(10) - dp(34), caixaAnalogD.centerY() - dp(17), dp(34), dp(34));

        // BACK and START are 30dp squares on the bottom margin, 14dp each side of the horizontal
        // centre.
        pos("BACK", w / 2 - startSize - dp(14), baixo - startSize, startSize, startSize);
        pos("START", w / 2 + dp(14), baixo - startSize, startSize, startSize);

        // Set before aplicar runs, since aplicar returns early while larg is 0.
        larg = w; alt = h;
        // Copies are needed because caixa returns the live box that aplicar overwrites.
        for (String nome : NOMES) padrao.put(nome, new RectF(caixa(nome)));
        aplicar();
    }

    private void pos(String nome, float l, float t, float wl, float hl) {
        caixa(nome).set(l, t, l + wl, t + hl);
    }

    /* ---------- desenho ---------- */

    /** desenha um bitmap dentro da caixa. Pressionado: opaco e recuado 6% da
     *  largura em cada lado; solto: respeita a opacidade geral. */
    private void desenhar(Canvas c, Bitmap b, RectF r, boolean apertado) {
        if (b == null) return;
        // At the default 62 percent the alpha is 62 * 255 / 100 = 158.
        p.setAlpha(apertado ? 255 : Math.max(0, Math.min(255, opacidade * 255 / 100)));
        // A 38dp button pressed is drawn inset 2.28dp on each side, so it looks pushed in.
        float m = apertado ? r.width() * 0.06f : 0f;
        c.drawBitmap(b, null,
                new RectF(r.left + m, r.top + m, r.right - m, r.bottom - m), p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /* botões de face/ombro/gatilho/START/BACK/L3/R3: imagem */
        for (Area a : areas)
            desenhar(canvas, a.bitmap, a.caixa, a.dedo >= 0);

        /* cruzeta: imagem conforme a direção apertada */
        Bitmap arteDpad = dpadFace == 1 ? dpadCima
                : dpadFace == 2 ? dpadBaixo
                : dpadFace == 3 ? dpadEsq
                : dpadFace == 4 ? dpadDir : dpad;
        // The pressed look follows whether a finger holds the DPAD, not the direction chosen.
        desenhar(canvas, arteDpad, caixaDpad, dedoDpad >= 0);
        analogico(canvas, caixaAnalogE, analogEx, analogEy, dedoAnalogE >= 0);
        analogico(canvas, caixaAnalogD, analogDx, analogDy, dedoAnalogD >= 0);

        // Frames are drawn last, so they stay on top of the art.
        if (editando) molduras(canvas);
    }

    /** editor: moldura FINA em cada item + etiqueta com nome e escala do
     *  selecionado. */
    private void molduras(Canvas c) {
        // The style is set again after each label, because the label switches the shared paint to
        // FILL.
        pm.setStyle(Paint.Style.STROKE);
        for (String n : NOMES) {
            RectF r = caixa(n);
            boolean sel = n.equals(selecionado);
            pm.setStrokeWidth(dp(sel ? 2.5f : 1f));
            pm.setColor(sel ? 0xFF4FC3F7 : 0x66FFFFFF);
            c.drawRoundRect(r, dp(6), dp(6), pm);
            if (sel) {
                pm.setStyle(Paint.Style.FILL);
                pm.setTextSize(dp(11));
                pm.setTextAlign(Paint.Align.CENTER);
                // The percent is truncated: item 1.3 at global 0.95 gives 123.5, shown as 123%.
                String txt = rotulo(n) + "  "
                        + (int) (escalaDe(n) * escalaGeral * 100f) + "%";
                // The label goes above the box when more than 20dp is free, otherwise 14dp below
                // its bottom.
                float ly = r.top > dp(20) ? r.top - dp(6) : r.bottom + dp(14);
                c.drawText(txt, r.centerX(), ly, pm);
                pm.setStyle(Paint.Style.STROKE);
            }
        }
    }

    private int alfa(int base, float mult) {
        // Returns only the alpha byte in the top 8 bits; callers OR in an RGB value, and the
        // background disc adds none, so it is black.
        return ((Math.max(0, Math.min(255, (int) (base * mult)))) << 24);
    }

    /** analógico vetorial: disco de fundo com anel claro e bolinha deslocada
     *  conforme a posição (rx, ry); mais opaco quando pressionado. */
    private void analogico(Canvas c, RectF r, float rx, float ry, boolean pres) {
        float cx = r.centerX(), cy = r.centerY();
        float raio = Math.min(r.width(), r.height()) / 2f;
        // At opacity 62 a released stick uses 0.62 * 0.68, about 0.42, so the background alpha is
        // 190 * 0.42, which gives 80.
        float a = opacidade / 100f * (pres ? 1f : 0.68f);
        p.setAlpha(255);
        /* fundo + anel */
        p.setStyle(Paint.Style.FILL);
        p.setColor(alfa(190, a));
        c.drawCircle(cx, cy, raio, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.6f));
        p.setColor(alfa(120, a) | 0xcfd6dd);
        c.drawCircle(cx, cy, raio - dp(1f), p);
        /* bolinha */
        float disc = 0.4f * raio;
        // Full deflection moves the knob 0.4 radius from the centre; with its 0.52 radius its edge
        // then reaches 0.92 radius, inside the ring.
        float bx = cx + rx * disc, by = cy + ry * disc;
        float rDisc = raio * 0.52f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(alfa(150, a) | 0x20262e);
        c.drawCircle(bx, by, rDisc, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.4f));
        p.setColor(alfa(190, a) | 0xe6ecf2);
        c.drawCircle(bx, by, rDisc - dp(0.8f), p);
        // Leaves the shared paint on FILL for later users.
        p.setStyle(Paint.Style.FILL);
    }

    /* ---------- toque ---------- */

    /** hit-test com folga uniforme (em dp) em volta da caixa. */
    private static final float MARGEM_DP = 8f;

    private boolean acerta(RectF r, float tx, float ty) {
        // The 8dp slack lets neighbouring boxes overlap for touch; L3 is only 10dp from the left
        // stick, so a touch 5dp right of the stick is inside both.
        float m = dp(MARGEM_DP);
        return tx >= r.left - m && tx <= r.right + m
                && ty >= r.top - m && ty <= r.bottom + m;
    }

    /** acha o elemento sob o toque: primeiro acerto exato, depois com folga,
     *  percorrendo NOMES do fim para o começo */
    private String acharElemento(float tx, float ty) {
        // Exact hits are tried first, so slack around a neighbour can't steal a touch that lies
        // inside another box.
        for (int i = NOMES.length - 1; i >= 0; i--) {
            if (caixa(NOMES[i]).contains(tx, ty)) return NOMES[i];
        }
        // Walking from the end gives the sticks and DPAD priority over the buttons.
        for (int i = NOMES.length - 1; i >= 0; i--) {
            if (acerta(caixa(NOMES[i]), tx, ty)) return NOMES[i];
        }
        return null;
    }

    /**
     * Pinch starting distance and scale, captured when the second finger lands.
     */
    private float pincaDist0 = 1f, pincaEsc0 = 1f;
    private int dedoArrasto = -1;
    private float arrDx, arrDy;
    private boolean pincando;

    private static float distancia(MotionEvent ev) {
        // Uses pointer indices 0 and 1, whatever their ids, and returns 0 with fewer than two
        // fingers.
        if (ev.getPointerCount() < 2) return 0f;
        float dx = ev.getX(0) - ev.getX(1), dy = ev.getY(0) - ev.getY(1);
        return (float) Math.hypot(dx, dy);
    }

    /** editor: 1º dedo (sobre/perto do botão) seleciona e ARRASTA; 2º dedo
     *  ativa o PINÇO (redimensiona o selecionado). */
    private boolean editarToque(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Each new gesture replaces the selection, including with null when the touch
                // misses every box.
                selecionado = acharElemento(ev.getX(), ev.getY());
                if (aoSelecionar != null) aoSelecionar.selecionou(selecionado);
                if (selecionado != null) {
                    RectF r = caixa(selecionado);
                    // Only the first finger's id is tracked, so the drag follows that finger even
                    // when others join.
                    dedoArrasto = ev.getPointerId(0);
                    /* offset dedo→centro: o botão não “pula” pro dedo */
                    arrDx = r.centerX() - ev.getX();
                    arrDy = r.centerY() - ev.getY();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only when exactly two fingers are down and something is selected;
                // a third finger doesn't restart it.
                if (selecionado != null && ev.getPointerCount() == 2) {
                    pincando = true;
                    // The floor of 1 pixel keeps the scale division finite when both fingers land
                    // on the same point.
                    pincaDist0 = Math.max(1f, distancia(ev));
                    pincaEsc0 = escalaDe(selecionado);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selecionado == null) return true;
                if (pincando && ev.getPointerCount() >= 2) {
                    // Scale grows with the finger spread: starting at 1.0 with 100px, a 150px
                    // spread gives 1.5, and definirEscala then clamps it.
                    float e = pincaEsc0 * distancia(ev) / pincaDist0;
                    definirEscala(selecionado, e);
                    if (aoSelecionar != null) aoSelecionar.selecionou(selecionado);
                } else if (!pincando && dedoArrasto >= 0) {
                    /* o botão segue o dedo; posição guardada em fração
                     * 0..1 da tela */
                    int idx = ev.findPointerIndex(dedoArrasto);
                    // The pointer may already be gone, and before the first layout there is no
                    // width to divide by.
                    if (idx >= 0 && larg > 0) {
                        Personal s = personal.get(selecionado);
                        if (s == null) { s = new Personal();
                            personal.put(selecionado, s); }
                        // Grabbing 20px left of centre at x = 400 on a 1000px view stores 0.42;
                        // aplicar still keeps the box inside the screen.
                        s.cx = Math.max(0f, Math.min(1f,
                                (ev.getX(idx) + arrDx) / larg));
                        s.cy = Math.max(0f, Math.min(1f,
                                (ev.getY(idx) + arrDy) / alt));
                        aplicar();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Once only one finger is left both pinch and drag end, so that finger can't move
                // the item until a new gesture begins.
                if (ev.getPointerCount() - 1 < 2) {
                    pincando = false;
                    dedoArrasto = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pincando = false;
                dedoArrasto = -1;
                break;
        }
        // Redraws after every event, so frames and labels follow the selection and the drag.
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // In editor mode no input reaches ControleMGS2.
        if (editando) return editarToque(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The action index gives the finger that just landed; other fingers already down
                // aren't touched again.
                int idx = ev.getActionIndex();
                pegar(ev.getPointerId(idx), ev.getX(idx), ev.getY(idx));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Handles the finger named by the action index; for UP and POINTER_UP that is the
                // one lifting.
                soltar(ev.getPointerId(ev.getActionIndex()));
                if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // A cancel ends every finger still down, not only the one at the action index.
                    for (int i = 0; i < ev.getPointerCount(); i++) soltar(ev.getPointerId(i));
                    ControleMGS2.solta();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Every pointer is passed on; mover ignores ids that don't hold the DPAD or a
                // stick.
                for (int i = 0; i < ev.getPointerCount(); i++)
                    mover(ev.getPointerId(i), ev.getX(i), ev.getY(i));
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Vibrates only when the setting read at construction was on.
     */
    private void toque() { if (vibrar) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }

    private void pegar(int id, float tx, float ty) {
        // Order decides overlaps: DPAD, then left stick, then right stick, then buttons in list
        // order; the first hit wins.
        if (acerta(caixaDpad, tx, ty)) { dedoDpad = id; cruzeta(tx, ty); toque(); return; }
        if (acerta(caixaAnalogE, tx, ty)) { dedoAnalogE = id; mover(id, tx, ty); return; }
        if (acerta(caixaAnalogD, tx, ty)) { dedoAnalogD = id; mover(id, tx, ty); return; }
        // A button already held by another finger is skipped and the next matching one is tried;
        // at most one button is taken per touch.
        for (Area a : areas)
            if (acerta(a.caixa, tx, ty) && a.dedo < 0) {
                a.dedo = id;
                // Triggers are sent as fully pressed (1), with no analogue travel.
                if (a.gatilhoEsquerdo != null)
                    ControleMGS2.gatilho(a.gatilhoEsquerdo, 1f);
                else ControleMGS2.botao(a.bit, true);
                toque();
                break;
            }
    }

    private void mover(int id, float tx, float ty) {
        // A pointer holds at most one control, so the first match returns.
        if (id == dedoDpad) { cruzeta(tx, ty); return; }
        if (id == dedoAnalogE) {
            RectF r = caixaAnalogE;
            // The offset from the centre is divided by half the box size and clamped per axis, so
            // a finger dragged outside the box stays at full deflection.
            analogEx = clamp((tx - r.centerX()) / (r.width() / 2));
            analogEy = clamp((ty - r.centerY()) / (r.height() / 2));
            limitar(true); return;
        }
        if (id == dedoAnalogD) {
            RectF r = caixaAnalogD;
            analogDx = clamp((tx - r.centerX()) / (r.width() / 2));
            analogDy = clamp((ty - r.centerY()) / (r.height() / 2));
            limitar(false);
        }
    }

    /**
     * Limits one axis to -1..1 before limitar bounds the combined length.
     */
    private static float clamp(float v) { return Math.max(-1f, Math.min(1f, v)); }

    private void limitar(boolean esq) {
        float x = esq ? analogEx : analogDx, y = esq ? analogEy : analogDy;
        // Keeps the stick inside a unit circle: a corner touch (1, 1) has length 1.414 and becomes
        // (0.707, 0.707).
        float m = (float) Math.hypot(x, y);
        if (m > 1f) { x /= m; y /= m; }
        if (esq) { analogEx = x; analogEy = y; } else { analogDx = x; analogDy = y; }
        ControleMGS2.analogico(esq, x, y);
    }

    private void cruzeta(float tx, float ty) {
        RectF r = caixaDpad;
        // Normalised like the sticks: -1 at the left or top edge, 1 at the right or bottom.
        float nx = (tx - r.centerX()) / (r.width() / 2);
        float ny = (ty - r.centerY()) / (r.height() / 2);
        /* bits: 4=esq, 8=dir, 1=cima, 2=baixo */
        ControleMGS2.botao(4, nx < -0.32f);
        ControleMGS2.botao(8, nx > 0.32f);
        ControleMGS2.botao(1, ny < -0.32f);
        ControleMGS2.botao(2, ny > 0.32f);
        // The centre dead zone reaches 0.32 of the half size on each axis, and there every
        // direction bit has just been set to false.
        if (Math.abs(nx) < 0.32f && Math.abs(ny) < 0.32f) { dpadFace = 0; return; }
        // The art shows only the stronger axis, so the diagonal above draws as right; equal values
        // choose horizontal.
        if (Math.abs(nx) >= Math.abs(ny)) {
            dpadFace = nx < 0 ? 3 : 4;
        } else {
            dpadFace = ny < 0 ? 1 : 2;
        }
    }

    private void soltar(int id) {
        // Each check is separate, and none can match -1 because pointer ids are never negative.
        if (id == dedoDpad) {
            dedoDpad = -1; dpadFace = 0;
            ControleMGS2.botao(4, false);
            ControleMGS2.botao(8, false);
            ControleMGS2.botao(1, false);
            ControleMGS2.botao(2, false);
        }
        // Releasing a stick recentres the knob and sends (0, 0) before the next frame.
        if (id == dedoAnalogE) { dedoAnalogE = -1; analogEx = 0; analogEy = 0;
            ControleMGS2.analogico(true, 0, 0); }
        if (id == dedoAnalogD) { dedoAnalogD = -1; analogDx = 0; analogDy = 0;
            ControleMGS2.analogico(false, 0, 0); }
        // Every button held by this pointer is released and told off, so none stays pressed after
        // its finger lifts.
        for (Area a : areas)
            if (a.dedo == id) {
                a.dedo = -1;
                if (a.gatilhoEsquerdo != null) ControleMGS2.gatilho(a.gatilhoEsquerdo, 0f);
                else ControleMGS2.botao(a.bit, false);
            }
    }
}
