/*
 * Builds the game settings screen entirely in code and saves the chosen values only when Salvar is
 * tapped. The constructor copies the stored values from AjustesMGS2 into fields, the controls
 * built by constroi change only those fields, and Salvar's handler writes them all to the
 * preferences, calls AjustesMGS2.gravaNativo and then the exit callback. The helpers caixa, botao
 * and marca give backgrounds with focused and pressed states, so the screen also works with focus
 * navigation. A separate static path imports Lossless.dll: pedeDll opens the document picker with
 * request code PEDIDO_DLL, and recebeDll takes the chosen Uri, copies and checks the file, then
 * refreshes the shared statusDll label.
 */
package com.jalnozo.forge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tela de ajustes do jogo, montada em codigo. Os valores escolhidos so sao
 * gravados ao tocar em Salvar.
 */
final class TelaAjustes {

    /**
     * Colors are in 0xAARRGGBB form. CARTAO has alpha 0xF0, so cards are slightly see-through over
     * the faint backdrop art.
     */
    static final int VERDE = 0xFF7FD6A0;
    static final int VERDE_ESCURO = 0xFF1C3A2A;
    static final int FUNDO = 0xFF070B09;
    static final int CARTAO = 0xF0101714;
    static final int BORDA = 0xFF20302A;
    static final int TEXTO = 0xFFE8EFEB;
    static final int TEXTO2 = 0xFF95A59D;

    /**
     * Called by Voltar without saving, and by Salvar after saving; the caller decides what leaving
     * the screen means.
     */
    interface AoSair { void saiu(); }

    private final Activity atividade;
    /**
     * Display density, used by dp and passed to caixa to turn dp values into pixels.
     */
    private final float dens;
    /**
     * True when the screen is under 640 dp wide; linha, segmentado and the opacity row switch to a
     * stacked, full-width layout.
     */
    private final boolean estreita;

    /**
     * Working copies of the settings. The controls change only these fields; nothing reaches the
     * preferences until Salvar runs.
     */
    private int fps;
    private boolean esticar;
    private boolean medidor;
    private String controles;
    private int opacidade;
    private boolean vibrar;
    private boolean pulo;
    private int lsfg;
    private int lsfgFluxo;
    /**
     * Static so that the static recebeDll can update the label. It holds the label from the most
     * recent constroi call.
     */
    private static TextView statusDll;

    // === Lossless.dll importada pelo proprio usuario ===
    static final int PEDIDO_DLL = 19539;

    /**
     * Picks the status text from AjustesMGS2.temDll. Used both when the screen is built and after
     * each import attempt, so the label always reflects the file that is actually present.
     */
    static String textoDll(Activity act) {
        if (AjustesMGS2.temDll(act)) {
            return Textos.t("Instalado. Os shaders são lidos do seu arquivo, nunca executados.");
        }
        return Textos.t("Não instalado. Copie o Lossless.dll da pasta do Lossless Scaling no PC "
                + "(Steam > Lossless Scaling > Gerenciar > Ver arquivos locais) "
                + "para o celular e importe aqui.");
    }

    /**
     * Accepts any MIME type; whether the file is valid is checked later by content in recebeDll.
     * If no picker activity exists, the exception becomes a long Toast instead of a crash.
     */
    static void pedeDll(Activity act) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try {
            act.startActivityForResult(i, PEDIDO_DLL);
        } catch (Exception e) {
            Toast.makeText(act, Textos.f("Sem seletor de arquivos: %s", e), Toast.LENGTH_LONG).show();
        }
    }

    // Copia o arquivo escolhido para o destino da dll. Valida o cabecalho
    // "MZ" (executavel PE) e um tamanho minimo de 1 MB.
    static void recebeDll(Activity act, Uri uri) {
        // Receives either the success message or the failure message, so exactly one Toast is
        // shown per call.
        String s;
        File destino = AjustesMGS2.arquivoDll(act);
        // try-with-resources closes the input stream on every path. A null stream or a null
        // destination is turned into an IOException, so both reach the same failure Toast.
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            if (in == null || destino == null) throw new IOException(Textos.t("arquivo inacessível"));
            long n = 0;
            byte[] cab = new byte[2];
            // The copy goes to a sibling .tmp file, so a rejected or partial copy never overwrites
            // a dll that is already installed.
            File tmp = new File(destino.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int r;
                // The loop ends when read returns -1 at end of stream, or 0.
                while ((r = in.read(buf)) > 0) {
                    // The header bytes are taken only from the first chunk, and only if that chunk
                    // has at least 2 bytes. Otherwise cab stays {0, 0} and the check below rejects
                    // the file.
                    if (n == 0 && r >= 2) { cab[0] = buf[0]; cab[1] = buf[1]; }
                    out.write(buf, 0, r);
                    n += r;
                }
            }
            // 1 << 20 is 1,048,576 bytes. For example, a 900 KB file that starts with "MZ" is
            // still rejected, and the error message reports its byte count.
            if (cab[0] != 'M' || cab[1] != 'Z' || n < (1 << 20)) {
                tmp.delete();
                throw new IOException("não é o Lossless.dll (" + n + " bytes)");
            }
            // File.renameTo is not guaranteed to replace an existing file, so the old dll is
            // deleted first.
            if (destino.exists()) destino.delete();
            if (!tmp.renameTo(destino)) throw new IOException("não consegui gravar em " + destino);
            // Integer division by 1024: for example, 1,572,864 bytes is reported as 1536 KB.
            s = Textos.f("Lossless.dll importado (%d KB).", n / 1024);
        } catch (Exception e) {
            s = Textos.f("Falhou: %s", e.getMessage());
        }
        Toast.makeText(act, s, Toast.LENGTH_LONG).show();
        // The label is refreshed after success and after failure alike. Text and color are
        // recomputed from temDll, so a failed import over an existing dll still shows it as
        // installed.
        if (statusDll != null) {
            statusDll.setText(textoDll(act));
            statusDll.setTextColor(AjustesMGS2.temDll(act) ? VERDE : 0xFFE0B060);
        }
    }

    /**
     * Takes a snapshot of the saved values. Until a control is touched, each field keeps that
     * value, even when the control can only show a nearby option.
     */
    private TelaAjustes(Activity act) {
        atividade = act;
        DisplayMetrics m = act.getResources().getDisplayMetrics();
        dens = m.density;
        // Width in dp. For example, 1080 px at density 2.75 is about 393 dp, which counts as
        // narrow; 2400 px at 2.75 is about 873 dp, which counts as wide.
        estreita = m.widthPixels / dens < 640f; // celular: empilha rotulo e controle
        fps = AjustesMGS2.fps(act);
        esticar = AjustesMGS2.esticar(act);
        medidor = AjustesMGS2.medidorFps(act);
        vibrar = AjustesMGS2.vibrar(act);
        pulo = AjustesMGS2.pulo(act);
        controles = AjustesMGS2.controles(act);
        // Read with the same key "ctl_opacidade" that Salvar writes back, falling back to
        // ControleNaTela.OPACIDADE_PADRAO.
        opacidade = AjustesMGS2.de(act).getInt("ctl_opacidade", ControleNaTela.OPACIDADE_PADRAO);
        lsfg = AjustesMGS2.lsfg(act);
        lsfgFluxo = AjustesMGS2.lsfgFluxo(act);
    }

    /**
     * Rounds to the nearest pixel. For example, 3 dp at density 2.625 gives 7.875 + 0.5, which
     * truncates to 8 px.
     */
    private int dp(float v) { return (int) (v * dens + 0.5f); }

    /**
     * The only way to build the screen: it creates an instance and returns the root view for the
     * caller to show.
     */
    static View monta(Activity act, AoSair aoSair) {
        return new TelaAjustes(act).constroi(aoSair);
    }

    /**
     * Static, so density is passed in explicitly. A borda of 0 means no stroke at all; otherwise
     * the stroke is 1 dp, rounded to pixels.
     */
    static GradientDrawable caixa(int cor, int borda, float raioDp, float dens) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(cor);
        g.setCornerRadius(raioDp * dens);
        if (borda != 0) g.setStroke((int) (1f * dens + 0.5f), borda);
        return g;
    }

    private TextView texto(String s, float sp, int cor, boolean negrito) {
        TextView t = new TextView(atividade);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(cor);
        // Bold labels switch to the condensed sans-serif family; regular text keeps the default
        // typeface.
        if (negrito) t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        return t;
    }

    private TextView rotuloSecao(String s) {
        TextView t = texto(s, 12, VERDE, true);
        t.setLetterSpacing(0.18f);
        t.setPadding(dp(4), dp(18), 0, dp(8));
        return t;
    }

    /**
     * Vertical rounded card. Rows built by linha and divisoria lines are added into it in
     * alternation.
     */
    private LinearLayout cartao() {
        LinearLayout c = new LinearLayout(atividade);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(caixa(CARTAO, BORDA, 10, dens));
        c.setPadding(dp(16), dp(4), dp(16), dp(4));
        return c;
    }

    private View divisoria() {
        View v = new View(atividade);
        v.setBackgroundColor(BORDA);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2));
        v.setLayoutParams(lp);
        return v;
    }

    // Uma linha de configuracao: rotulo + descricao a esquerda, controle a
    // direita. Em celular o controle desce para baixo do texto.
    private LinearLayout linha(String rotulo, String desc, View controle) {
        LinearLayout l = new LinearLayout(atividade);
        // Narrow screens stack the text block above the control; wide screens put them side by
        // side, vertically centered.
        l.setOrientation(estreita ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        l.setGravity(estreita ? Gravity.START : Gravity.CENTER_VERTICAL);
        l.setPadding(0, dp(14), 0, dp(14));

        LinearLayout txt = new LinearLayout(atividade);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(texto(rotulo, 16, TEXTO, true));
        if (desc != null) {
            TextView d = texto(desc, 12.5f, TEXTO2, false);
            d.setPadding(0, dp(3), dp(12), 0);
            txt.addView(d);
        }
        // The text block is always the first child added, at index 0. constroi depends on this
        // when it adds the dll status under the label.
        if (estreita) {
            l.addView(txt);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10);
            l.addView(controle, lp);
        } else {
            // Zero width with weight 1 lets the text take all the free space, which pushes the
            // control to the right edge.
            l.addView(txt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            l.addView(controle, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return l;
    }

    /**
     * Receives the index of the tapped option within the array given to segmentado.
     */
    interface AoEscolher { void escolheu(int i); }

    // Seletor de varias opcoes: botoes com a escolhida em verde.
    private LinearLayout segmentado(String[] opcoes, int sel, AoEscolher ao) {
        LinearLayout l = new LinearLayout(atividade);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setBackground(caixa(0xFF0A100D, BORDA, 22, dens));
        l.setPadding(dp(3), dp(3), dp(3), dp(3));
        // One array shared by every click listener, so a tap can repaint all the buttons, not just
        // the one tapped.
        TextView[] bts = new TextView[opcoes.length];
        for (int i = 0; i < opcoes.length; i++) {
            final int idx = i;
            TextView b = texto(opcoes[i], 14, TEXTO, true);
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(16), dp(9), dp(16), dp(9));
            // On narrow screens each button gets an equal weighted share of the row, so the 84 dp
            // minimum width is dropped.
            b.setMinWidth(dp(estreita ? 0 : 84));
            b.setFocusable(true);
            b.setClickable(true);
            bts[i] = b;
            l.addView(b, estreita
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Repaints first, then reports the index. The callback only stores a value and
                    // does not touch the buttons.
                    marca(bts, idx);
                    ao.escolheu(idx);
                }
            });
        }
        // Paints the initial selection. A sel outside 0..length-1 leaves no button highlighted.
        marca(bts, sel);
        return l;
    }

    // Pinta verde so o botao escolhido; o estado focado cobre a navegacao
    // por controle.
    private void marca(TextView[] bts, int sel) {
        // A fresh StateListDrawable is built for every button on each call. StateListDrawable uses
        // the first matching state, so the empty state set has to be added last, after
        // state_focused.
        for (int i = 0; i < bts.length; i++) {
            boolean s = (i == sel);
            StateListDrawable fundo = new StateListDrawable();
            fundo.addState(new int[]{android.R.attr.state_focused},
                    caixa(s ? VERDE : 0xFF1A2A22, s ? 0 : VERDE, 19, dens));
            // An unselected button with no focus gets a fully transparent ColorDrawable(0), which
            // shows the container's background through it.
            fundo.addState(new int[]{}, s ? caixa(VERDE, 0, 19, dens)
                    : new ColorDrawable(0));
            bts[i].setBackground(fundo);
            bts[i].setTextColor(s ? 0xFF06110B : TEXTO);
        }
    }

    // Botao do rodape. "destaque" = verde cheio (acao principal).
    private TextView botao(String s, boolean destaque) {
        // The order is pressed, then focused, then default, for the same first-match reason as in
        // marca. A non-highlighted button's default fill of 0 leaves only its outline visible.
        TextView b = texto(s, 15, destaque ? 0xFF06110B : TEXTO, true);
        b.setAllCaps(true);
        b.setLetterSpacing(0.1f);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(26), dp(11), dp(26), dp(11));
        b.setMinWidth(dp(130));
        StateListDrawable fundo = new StateListDrawable();
        int corPressionado = destaque ? 0xFF5FB883 : 0xFF1C2A24;
        fundo.addState(new int[]{android.R.attr.state_pressed}, caixa(corPressionado, VERDE, 8, dens));
        fundo.addState(new int[]{android.R.attr.state_focused},
                caixa(destaque ? VERDE : 0xFF1C2A24, 0xFFFFFFFF, 8, dens));
        fundo.addState(new int[]{}, caixa(destaque ? VERDE : 0, destaque ? 0 : 0xFF3A4A42, 8, dens));
        b.setBackground(fundo);
        b.setFocusable(true);
        b.setClickable(true);
        return b;
    }

    private View constroi(final AoSair aoSair) {
        FrameLayout raiz = new FrameLayout(atividade);
        raiz.setBackgroundColor(FUNDO);
        // Looks up the drawable by name at runtime. The result is 0 when no "splash" drawable
        // exists, and then no backdrop is added.
        int artId = atividade.getResources().getIdentifier(
                "splash", "drawable", atividade.getPackageName());
        if (artId != 0) {
            ImageView art = new ImageView(atividade);
            art.setImageResource(artId);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setAlpha(0.07f);
            raiz.addView(art, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        LinearLayout corpo = new LinearLayout(atividade);
        corpo.setOrientation(LinearLayout.VERTICAL);
        // corpo stacks the header, a rule, the weighted scroll area, a footer rule and the footer,
        // so the buttons stay fixed below the scrolling content.
        raiz.addView(corpo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // === Cabecalho ===
        LinearLayout cab = new LinearLayout(atividade);
        cab.setGravity(Gravity.CENTER_VERTICAL);
        cab.setPadding(dp(28), dp(16), dp(28), dp(8));
        TextView titulo = texto(Textos.t("AJUSTES"), 26, TEXTO, true);
        titulo.setLetterSpacing(0.14f);
        cab.addView(titulo);
        // Fixed text that is not passed through Textos.t, unlike the other labels.
        TextView sub = texto("   METAL GEAR SOLID 2 · HD EDITION", 12, TEXTO2, true);
        sub.setLetterSpacing(0.12f);
        cab.addView(sub);
        corpo.addView(cab);
        View filete = new View(atividade);
        filete.setBackgroundColor(0x557FD6A0);
        LinearLayout.LayoutParams lpf = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        lpf.leftMargin = dp(28);
        lpf.rightMargin = dp(28);
        corpo.addView(filete, lpf);

        // === Conteudo rolavel ===
        ScrollView rolar = new ScrollView(atividade);
        rolar.setFillViewport(true);
        rolar.setVerticalScrollBarEnabled(false);
        // Centraliza o bloco numa coluna de largura limitada.
        FrameLayout centro = new FrameLayout(atividade);
        LinearLayout col = new LinearLayout(atividade);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(4), dp(20), dp(20));
        // The column width is min(760 dp, screen width in px). At density 2, a 1200 px screen
        // gives 1200 px, while a 2400 px screen gives 1520 px, centered.
        centro.addView(col, new FrameLayout.LayoutParams(
                Math.min(dp(760), atividade.getResources().getDisplayMetrics().widthPixels),
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        rolar.addView(centro);
        // Zero height with weight 1 makes the scroll area fill whatever space the header and
        // footer leave.
        corpo.addView(rolar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // --- VIDEO ---
        col.addView(rotuloSecao(Textos.t("VÍDEO")));
        LinearLayout sVideo = cartao();

        // Maps the segment index to fps; 0 stands for "Sem limite".
        final int[] fpsVals = {30, 60, 0};
        // Any stored value other than 30 or 60 highlights the third option. For example, a stored
        // 45 shows as Sem limite, and it is saved back as 45 unless an option is tapped.
        int selFps = fps == 30 ? 0 : (fps == 60 ? 1 : 2);
        sVideo.addView(linha(Textos.t("Limite de quadros"),
                Textos.t("Quantos quadros por segundo vão para a tela. Com velocidade constante o "
                + "jogo anda sempre em 60; sem ela, 30 deixa o jogo na metade da velocidade "
                + "e Sem limite pode acelerá-lo."),
                segmentado(new String[]{"30", "60", Textos.t("Sem limite")}, selFps,
                        new AoEscolher() { @Override public void escolheu(int i) { fps = fpsVals[i]; } })));
        sVideo.addView(divisoria());

        final Switch swPulo = new Switch(atividade);
        swPulo.setChecked(pulo);
        // Only the thumb is tinted; the track keeps the platform color.
        swPulo.getThumbDrawable().setTint(VERDE);
        swPulo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) { pulo = on; }
        });
        sVideo.addView(linha(Textos.t("Velocidade constante"),
                Textos.t("O jogo anda sempre na velocidade certa (60 passos por segundo). Se o "
                + "aparelho não acompanhar, ou com o limite em 30, alguns quadros deixam de ser "
                + "desenhados em vez de o jogo ficar lento."), swPulo));
        sVideo.addView(divisoria());

        sVideo.addView(linha(Textos.t("Imagem"),
                Textos.t("16:9 mantém a proporção do jogo. Esticar ocupa a tela toda, deformando um pouco."),
                segmentado(new String[]{"16:9", Textos.t("Esticar")}, esticar ? 1 : 0,
                        new AoEscolher() { @Override public void escolheu(int i) { esticar = (i == 1); } })));
        sVideo.addView(divisoria());

        final Switch swMedidor = new Switch(atividade);
        swMedidor.setChecked(medidor);
        swMedidor.getThumbDrawable().setTint(VERDE);
        swMedidor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) { medidor = on; }
        });
        sVideo.addView(linha(Textos.t("Medidor de FPS"),
                Textos.t("No canto da tela: quadros por segundo na tela e a velocidade do jogo "
                + "(100% = velocidade normal)."), swMedidor));
        col.addView(sVideo);

        // --- GERACAO DE QUADROS (LSFG) ---
        col.addView(rotuloSecao(Textos.t("GERAÇÃO DE QUADROS (LSFG)")));
        LinearLayout sLsfg = cartao();
        // The selected index itself becomes lsfg, 0 or 1. Any positive stored value highlights
        // "2x" but is kept as it was unless tapped.
        sLsfg.addView(linha(Textos.t("Geração de quadros"),
                Textos.t("Cria um quadro intermediário entre cada quadro do jogo: 60 viram 120 "
                + "sem acelerar o jogo. Usa os shaders do Lossless Scaling (Steam) e acrescenta "
                + "cerca de 1 quadro de atraso no controle."),
                segmentado(new String[]{Textos.t("Desligada"), "2x (120)"},
                        lsfg > 0 ? 1 : 0,
                        new AoEscolher() { @Override public void escolheu(int i) { lsfg = i; } })));
        sLsfg.addView(divisoria());
        final int[] fluxoVals = {100, 75, 50};
        // Stored values are bucketed for display: 80 highlights 75%, and anything under 75
        // highlights 50%. The field still keeps the exact value until an option is tapped.
        int selFluxo = lsfgFluxo >= 100 ? 0 : (lsfgFluxo >= 75 ? 1 : 2);
        sLsfg.addView(linha(Textos.t("Precisão do movimento"),
                Textos.t("Menor deixa a GPU mais livre, com mais erro nas bordas de objetos "
                + "rápidos."),
                segmentado(new String[]{"100%", "75%", "50%"}, selFluxo,
                        new AoEscolher() { @Override public void escolheu(int i) { lsfgFluxo = fluxoVals[i]; } })));
        sLsfg.addView(divisoria());
        // Only opens the picker. The chosen file comes back to the activity as a result carrying
        // PEDIDO_DLL.
        final TextView btDll = botao(Textos.t("Importar"), false);
        btDll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pedeDll(atividade); }
        });
        // Overwrites the static field, so a later recebeDll updates this screen's label.
        statusDll = texto(textoDll(atividade), 12.5f,
                AjustesMGS2.temDll(atividade) ? VERDE : 0xFFE0B060, false);
        LinearLayout linhaDll = linha("Lossless.dll", null, btDll);
        ((LinearLayout) linhaDll.getChildAt(0)).addView(statusDll);
        sLsfg.addView(linhaDll);
        col.addView(sLsfg);

        col.addView(rotuloSecao(Textos.t("CONTROLES NA TELA")));
        LinearLayout sControles = cartao();

        final String[] ctlVals = {"auto", "sempre", "nunca"};
        // Anything other than "sempre" or "nunca", including null, highlights Automático;
        // controles itself keeps that value until an option is tapped.
        int selCtl = "sempre".equals(controles) ? 1 : ("nunca".equals(controles) ? 2 : 0);
        sControles.addView(linha(Textos.t("Mostrar"),
                Textos.t("Automático esconde os botões quando um controle Bluetooth ou USB está ligado."),
                segmentado(new String[]{Textos.t("Automático"), Textos.t("Sempre"), Textos.t("Nunca")}, selCtl,
                        new AoEscolher() { @Override public void escolheu(int i) { controles = ctlVals[i]; } })));
        sControles.addView(divisoria());

        // Opacidade como um seek bar com o valor ao lado.
        LinearLayout opl = new LinearLayout(atividade);
        opl.setGravity(Gravity.CENTER_VERTICAL);
        final TextView vop = texto(opacidade + "%", 14, VERDE, true);
        vop.setMinWidth(dp(48));
        vop.setGravity(Gravity.END);
        SeekBar bar = new SeekBar(atividade);
        // Progress 0..90 is offset by 10 to give 10..100 percent. For example, progress 55 becomes
        // 65%.
        bar.setMax(90); // 10%..100%
        bar.setProgress(opacidade - 10);
        bar.getProgressDrawable().setTint(VERDE);
        bar.getThumb().setTint(VERDE);
        // The listener is attached after setProgress, so setting the initial position does not
        // change opacidade or the label.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
                opacidade = p + 10;
                vop.setText(opacidade + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            @Override public void onStopTrackingTouch(SeekBar b) { }
        });
        // On narrow screens the bar takes the free width by weight; on wide screens it has a fixed
        // 220 dp next to the value text.
        opl.addView(bar, new LinearLayout.LayoutParams(
                estreita ? 0 : dp(220), LinearLayout.LayoutParams.WRAP_CONTENT,
                estreita ? 1 : 0));
        opl.addView(vop);
        sControles.addView(linha(Textos.t("Opacidade dos botões"),
                Textos.t("Mais baixo deixa os botões discretos por cima do jogo."), opl));
        sControles.addView(divisoria());

        final Switch swVibrar = new Switch(atividade);
        swVibrar.setChecked(vibrar);
        swVibrar.getThumbDrawable().setTint(VERDE);
        swVibrar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) { vibrar = on; }
        });
        sControles.addView(linha(Textos.t("Vibrar ao tocar"),
                Textos.t("Um toque curto de vibração em cada botão."), swVibrar));
        col.addView(sControles);

        TextView nota = texto(Textos.t("A posição e o tamanho de cada botão se ajustam em "
                + "\"Controles na tela\", na tela inicial."), 12, TEXTO2, false);
        nota.setPadding(dp(4), dp(14), dp(4), 0);
        col.addView(nota);

        // === Rodape: Voltar / Salvar ===
        LinearLayout rod = new LinearLayout(atividade);
        // Aligns the buttons to the right; the left margin on each button leaves a 12 dp gap
        // between them.
        rod.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        rod.setBackgroundColor(0xF0050806);
        rod.setPadding(dp(28), dp(10), dp(28), dp(12));
        TextView btVoltar = botao(Textos.t("Voltar"), false);
        TextView btSalvar = botao(Textos.t("Salvar"), true);
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpb.leftMargin = dp(12);
        rod.addView(btVoltar, lpb);
        rod.addView(btSalvar, lpb);
        View fileteRodape = new View(atividade);
        fileteRodape.setBackgroundColor(BORDA);
        // Added after rolar, so the rule and the footer come below the weighted scroll area.
        corpo.addView(fileteRodape, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        corpo.addView(rod, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        btVoltar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { aoSair.saiu(); }
        });
        btSalvar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // apply updates the in-memory preferences at once and writes them to disk later.
                // gravaNativo runs after it, and the screen closes only after both have run.
                AjustesMGS2.de(atividade).edit()
                        .putInt("fps", fps)
                        .putBoolean("esticar", esticar)
                        .putBoolean("medidor_fps", medidor)
                        .putString("controles", controles)
                        .putInt("ctl_opacidade", opacidade)
                        .putBoolean("vibrar", vibrar)
                        .putBoolean("pulo", pulo)
                        .putInt("lsfg", lsfg)
                        .putInt("lsfg_fluxo", lsfgFluxo)
                        .apply();
                AjustesMGS2.gravaNativo(atividade);
                aoSair.saiu();
            }
        });

        // Gives initial focus to Salvar, so focus-based navigation starts on the main action.
        btSalvar.requestFocus();
        return raiz;
    }
}
