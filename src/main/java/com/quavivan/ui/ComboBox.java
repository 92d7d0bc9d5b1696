package com.quavivan.ui;

/**
Represents a combo box.
*/
public interface ComboBox extends ListControl{
}
