package com.elrevia.util;

/**
 * Member of a Group (a workbook model); the group hands itself to the member when it joins, and
 * null when it leaves.
 */
public interface GroupMember
{
    void setGroup(Group group);
}
