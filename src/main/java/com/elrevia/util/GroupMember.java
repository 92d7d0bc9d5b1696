/*
 * Implemented by objects that take the Group passed to setGroup.
 */
package com.elrevia.util;

public interface GroupMember
{
    void setGroup(Group group);
}
