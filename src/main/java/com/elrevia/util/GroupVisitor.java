package com.elrevia.util;

/**
 * Callback that receives one Group per call.
 */
public interface GroupVisitor
{
    void visit(Group group);
}
