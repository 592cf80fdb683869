package com.serenegiant.glutils;

/**
 * Stand-in for serenegiant's RendererHolder: the AbstractRendererHolder at a given input size.
 * The code passes no callback (null), so the third argument is not used.
 */
public class RendererHolder extends AbstractRendererHolder {
    public RendererHolder(int width, int height, Object callback) {
        super(width, height);
    }
}
