/*
 * Builds the launcher's screens in code and swaps them on one activity with setContentView: a menu
 * with Play, Settings and the on-screen control editor. Settings come from TelaAjustes.monta and
 * return through its AoSair callback. The editor's buttons return by calling menu again, which
 * rebuilds the menu from scratch each time. Play starts ForgeDownloaderActivity. dens is read in
 * onCreate before menu runs, since every dp conversion depends on it.
 */
package com.jalnozo.forge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Tela inicial (launcher), montada em codigo no estilo da TelaAjustes:
 * Jogar, Ajustes e o editor dos controles na tela.
 */
public class TelaInicial extends Activity {

    private float dens;
    /** Girar a tela recria a activity; o log comeca uma vez por processo. */
    private static boolean logIniciado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!logIniciado) {
            logIniciado = true;
            LogArquivo.inicia(this);
        }
        // dens must be set before menu(), because dp() and caixa use it; while it is still zero,
        // every dp() value is (int) 0.5 = 0 px.
        dens = getResources().getDisplayMetrics().density;
        menu();
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent dados) {
        super.onActivityResult(pedido, resultado, dados);
        // Only an OK answer to TelaAjustes.PEDIDO_DLL that carries a Uri is passed on; other
        // requests, cancels and empty data are ignored.
        if (pedido == TelaAjustes.PEDIDO_DLL && resultado == RESULT_OK
                && dados != null && dados.getData() != null) {
            TelaAjustes.recebeDll(this, dados.getData());
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation: with density 2.625, dp(6) is
     * 15.75 + 0.5 = 16.25, giving 16.
     */
    private int dp(float v) { return (int) (v * dens + 0.5f); }

    private TextView texto(String s, float sp, int cor) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(cor);
        t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        return t;
    }

    // Botao no estilo do rodape da TelaAjustes; "destaque" = verde cheio.
    private TextView botao(String s, boolean destaque, View.OnClickListener ao) {
        TextView b = texto(s, 15, destaque ? 0xFF06110B : TelaAjustes.TEXTO);
        b.setAllCaps(true);
        b.setLetterSpacing(0.1f);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(22), dp(11), dp(22), dp(11));
        b.setBackground(TelaAjustes.caixa(destaque ? TelaAjustes.VERDE : TelaAjustes.CARTAO,
                destaque ? 0 : 0xFF3A4A42, 8, dens));
        b.setFocusable(true);
        b.setOnClickListener(ao);
        return b;
    }

    /**
     * The width is used as given, in pixels, so callers pass either a dp() result or a
     * LayoutParams constant such as WRAP_CONTENT; only the 6 dp margins are converted here.
     */
    private LinearLayout.LayoutParams margem(int largura) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                largura, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(6), dp(6), dp(6), dp(6));
        return lp;
    }

    /**
     * Replaces the whole content view with a fresh column, so returning here from settings or the
     * editor drops their views.
     */
    void menu() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(TelaAjustes.FUNDO);
        TextView titulo = texto(getString(R.string.app_name), 26, TelaAjustes.TEXTO);
        titulo.setLetterSpacing(0.14f);
        titulo.setGravity(Gravity.CENTER);
        titulo.setPadding(0, 0, 0, dp(18));
        col.addView(titulo);
        TextView jogar = botao(Textos.t("Jogar"), true, new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(TelaInicial.this, ForgeDownloaderActivity.class));
            }
        });
        col.addView(jogar, margem(dp(260)));
        col.addView(botao(Textos.t("Ajustes"), false, new View.OnClickListener() {
            @Override public void onClick(View v) { ajustes(); }
        }), margem(dp(260)));
        col.addView(botao(Textos.t("Controles na tela"), false, new View.OnClickListener() {
            @Override public void onClick(View v) { editor(); }
        }), margem(dp(260)));
        setContentView(col);
        // Focus is requested after setContentView so that key navigation starts on the Play
        // button.
        jogar.requestFocus();
    }

    void ajustes() {
        // The AoSair callback brings back the menu when the settings screen is left.
        setContentView(TelaAjustes.monta(this, new TelaAjustes.AoSair() {
            @Override public void saiu() { menu(); }
        }));
    }

    /** Editor dos controles: o controle em tela cheia e um painel no meio. */
    void editor() {
        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(TelaAjustes.FUNDO);
        final ControleNaTela ctl = new ControleNaTela(this, true);
        // The control is added to the frame first, so the panel added later is drawn above it.
        raiz.addView(ctl, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout painel = new LinearLayout(this);
        painel.setOrientation(LinearLayout.VERTICAL);
        painel.setGravity(Gravity.CENTER_HORIZONTAL);
        painel.setBackground(TelaAjustes.caixa(TelaAjustes.CARTAO, TelaAjustes.BORDA, 10, dens));
        painel.setPadding(dp(12), dp(8), dp(12), dp(8));
        painel.setClickable(true); // toques no painel nao chegam ao controle
        TextView dica = texto(Textos.t("Toque num botão para escolher. "
                + "Arraste para mover, pinça para mudar o tamanho."), 12.5f, TelaAjustes.TEXTO2);
        dica.setGravity(Gravity.CENTER);
        painel.addView(dica);
        final TextView sel = texto(Textos.t("Nenhum selecionado. Toque num botão."), 14, TelaAjustes.VERDE);
        sel.setGravity(Gravity.CENTER);
        sel.setPadding(0, dp(6), 0, dp(6));
        painel.addView(sel);
        // The callback gets the selected name, or null when nothing is selected, and rewrites the
        // status line; sel is final so the anonymous class can use it.
        ctl.aoSelecionar = new ControleNaTela.AoSelecionar() {
            @Override public void selecionou(String nome) {
                sel.setText(nome == null ? Textos.t("Nenhum selecionado. Toque num botão.")
                        : ControleNaTela.rotulo(nome)
                                + Textos.t(" — arraste para mover, pinça para o tamanho"));
            }
        };

        // Tamanho geral 0,5..2,0 (progresso 0..150); opacidade 10..100 (progresso 0..90).
        LinearLayout barras = new LinearLayout(this);
        barras.setGravity(Gravity.CENTER_VERTICAL);
        barras.addView(texto(Textos.t("Tamanho geral  "), 13, TelaAjustes.TEXTO));
        // The starting progress inverts the mapping below: a scale of 1.25 gives round(75.0) = 75,
        // and 75 maps back to 0.5 + 0.75 = 1.25.
        final SeekBar tam = barra(150, Math.round((ctl.escalaGeral() - 0.5f) * 100));
        // The listener is attached after the starting progress is set, so building the bar does
        // not push a value back into ctl.
        tam.setOnSeekBarChangeListener(new Mudou() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
                ctl.setEscalaGeral(0.5f + p / 100f);
            }
        });
        // Both bars have width 0 and weight 1, so they split equally what the labels leave of the
        // row.
        barras.addView(tam, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        barras.addView(texto(Textos.t("   Opacidade  "), 13, TelaAjustes.TEXTO));
        // Opacity 80 starts the bar at 70, and progress p sets the opacity to p + 10.
        final SeekBar op = barra(90, ctl.opacidade() - 10);
        op.setOnSeekBarChangeListener(new Mudou() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
                ctl.setOpacidade(p + 10);
            }
        });
        barras.addView(op, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        painel.addView(barras, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout rod = new LinearLayout(this);
        rod.setGravity(Gravity.CENTER);
        rod.addView(botao(Textos.t("Restaurar padrão"), false, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The listeners ignore the fromUser flag, so each setProgress here that moves a
                // bar also sends the value back into ctl, rounded to the bar's step.
                ctl.restaurar();
                tam.setProgress(Math.round((ctl.escalaGeral() - 0.5f) * 100));
                op.setProgress(ctl.opacidade() - 10);
            }
        }), margem(LinearLayout.LayoutParams.WRAP_CONTENT));
        rod.addView(botao(Textos.t("Voltar"), false, new View.OnClickListener() {
            // Returns to the menu without calling salvar.
            @Override public void onClick(View v) { menu(); }
        }), margem(LinearLayout.LayoutParams.WRAP_CONTENT));
        rod.addView(botao(Textos.t("Salvar"), true, new View.OnClickListener() {
            // The layout is stored before menu replaces the editor view.
            @Override public void onClick(View v) { ctl.salvar(); menu(); }
        }), margem(LinearLayout.LayoutParams.WRAP_CONTENT));
        painel.addView(rod);

        // O painel fica no alto, entre os gatilhos, acima dos botoes de face e dos analogicos.
        raiz.addView(painel, new FrameLayout.LayoutParams(
                Math.min(dp(440), getResources().getDisplayMetrics().widthPixels),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // The panel's width is 440 dp or the screen width, whichever is smaller.
        setContentView(raiz);
    }

    private SeekBar barra(int max, int progresso) {
        SeekBar b = new SeekBar(this);
        // setMax comes before setProgress because progress is clamped to the current maximum,
        // which starts at 100; a scale of 1.7 gives progress 120, which would otherwise become
        // 100.
        b.setMax(max);
        b.setProgress(progresso);
        b.getProgressDrawable().setTint(TelaAjustes.VERDE);
        b.getThumb().setTint(TelaAjustes.VERDE);
        return b;
    }

    /** Only onProgressChanged matters to the editor's bars. */
    private abstract static class Mudou implements SeekBar.OnSeekBarChangeListener {
        @Override public void onStartTrackingTouch(SeekBar b) { }
        @Override public void onStopTrackingTouch(SeekBar b) { }
    }
}
