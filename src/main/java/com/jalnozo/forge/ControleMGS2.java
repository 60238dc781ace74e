package com.jalnozo.forge;

/**
 * O controle virtual da tela: um unico estado de gamepad (DeviceState) que
 * cada toque atualiza e entrega ao motor no slot 0.
 */
final class ControleMGS2 {

    private static final int SLOT = 0;
    /** Bits de botao que InputSystem tambem marca para os gatilhos. */
    private static final int BIT_LT = 0x400, BIT_RT = 0x800;

    private static final DeviceState estado = new DeviceState();

    private ControleMGS2() {}

    static void botao(int bit, boolean down) {
        if (down) estado.mButtons |= bit;
        else estado.mButtons &= ~bit;
        estado.refresh(SLOT);
    }

    /** value 0..1; left = gatilho esquerdo. */
    static void gatilho(boolean left, float value) {
        int bit = left ? BIT_LT : BIT_RT;
        if (left) estado.mLTrigger = value;
        else estado.mRTrigger = value;
        if (value > 0.5f) estado.mButtons |= bit;
        else estado.mButtons &= ~bit;
        estado.refresh(SLOT);
    }

    /** x, y em -1..1; left = analogico esquerdo. */
    static void analogico(boolean left, float x, float y) {
        if (left) { estado.mThumbLX = x; estado.mThumbLY = y; }
        else { estado.mThumbRX = x; estado.mThumbRY = y; }
        estado.refresh(SLOT);
    }

    /** Solta tudo: botoes, gatilhos e analogicos voltam a zero. */
    static void solta() {
        estado.mButtons = 0;
        estado.mLTrigger = 0; estado.mRTrigger = 0;
        estado.mThumbLX = 0; estado.mThumbLY = 0;
        estado.mThumbRX = 0; estado.mThumbRY = 0;
        estado.refresh(SLOT);
    }
}
