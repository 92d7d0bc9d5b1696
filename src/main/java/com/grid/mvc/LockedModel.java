package com.grid.mvc;

import com.elrevia.util.CharClassTable;
import com.elrevia.util.Group;
import com.elrevia.util.GroupMember;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.TextBuffer;

public class LockedModel extends ObjArrayList implements Model, GroupMember
{
    private Group group;
    private CharClassTable charClasses;

    /**
     * The flag array is made anew for each text, so a caller may keep it.
     */
    public int[] charFlags(TextBuffer text)
    {
        if (charClasses == null)
            charClasses = new CharClassTable();
        return charClasses.classify(null, text);
    }

    public Group getGroup()
    {
        return group;
    }

    /**
     * The group can change while waiting for its lock. If it did, the old lock is released and the
     * new group is tried.
     */
    public void getLock()
    {
        while (true)
        {
            Group group = getGroup();
            group.getLock();
            // if the lock has gone to sleep in between
            // getting and locking the group, try again
            // if the group changed
            if (group == getGroup())
                return;
            group.releaseLock();
        }
    }

    public boolean hasLock()
    {
        return getGroup().isLockedByCurrentThread();
    }

    /**
     * A null group gets a fresh group. The member is added while that group's lock is held.
     */
    public void joinGroup(Group group)
    {
        if (group == null)
            group = new Group();
        group.getLock();
        try
        {
            group.attach((GroupMember) this);
        }
        finally
        {
            group.releaseLock();
        }
    }

    public void leaveGroup()
    {
        group.detach((GroupMember) this);
    }

    public void releaseLock()
    {
        getGroup().releaseLock();
    }

        /**
         * Uses the same retry as getLock, checking for a group change after rewinding.
         */
        public void rewindLock(int i)
    {
        while (true)
        {
            Group oldLokg = getGroup();
            oldLokg.lockTimes(i);
            // if the lock has gone to sleep in between
            // getting and locking the group, try again
            // if the group changed
            if (oldLokg == getGroup())
                return;
            oldLokg.unwindLock();
        }
    }

    public void setGroup(Group group)
    {
        this.group = group;
    }

    public int unwindLock()
    {
        return getGroup().unwindLock();
    }

}
