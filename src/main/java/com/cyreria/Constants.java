package com.cyreria;

/*
 * Constants shared by the selector's screens; SelectorCanvas implements it.
 * The selector keeps its own values in SelectorCanvas, so nothing is read here.
 */
public interface Constants {
}
