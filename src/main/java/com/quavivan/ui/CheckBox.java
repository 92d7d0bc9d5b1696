package com.quavivan.ui;

/**
Represents a check box.
*/
public interface CheckBox extends CheckableControl{
}
