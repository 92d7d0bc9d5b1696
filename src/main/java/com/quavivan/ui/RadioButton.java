package com.quavivan.ui;

/**
Represents a radio button.
*/
public interface RadioButton extends CheckableControl{

}
