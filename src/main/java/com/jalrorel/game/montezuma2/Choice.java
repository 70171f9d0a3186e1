package com.jalrorel.game.montezuma2;

/**
 * A list of string/image elements, some of them selected (implemented by ChoiceGroup). Nothing
 * calls ChoiceGroup through this type, so it declares no methods.
 */
public interface Choice
{
}
