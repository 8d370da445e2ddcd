/*
 * Parses a resource spec string into an owner, a member after '#', a suffix after '.', and
 * arguments that each begin with ':'. A flag per part records whether that part was present.
 * Equality compares the raw spec and, recursively, the parent chain.
 */
package unnamed;

import java.util.Vector;

public final class ResourcePath {
    public ResourcePath parent;

    private String spec;

    private boolean ownerSet;

    private boolean memberSet;

    private boolean suffixSet;

    private boolean argsSet;

    private String owner;

    private String member;

    private String suffix;

    private String[] arguments;

    public ResourcePath(String string) {
        ownerSet = false;
        memberSet = false;
        suffixSet = false;
        argsSet = false;
        spec = string;
        StringBuffer sb_owner = new StringBuffer();
        StringBuffer sb_member = new StringBuffer();
        StringBuffer sb_suffix = new StringBuffer();
        Vector v_arguments = new Vector();
        // Characters go to whichever buffer the last marker selected, and the markers themselves
        // are dropped. For example, "box#lid.png:2:x" gives owner "box", member "lid", suffix
        // "png" and arguments "2" and "x". A repeated '#' or '.' appends to the existing member or
        // suffix.
        StringBuffer sb_current = sb_owner;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
            case 35: // '#'
                sb_current = sb_member;
                break;

            case 46: // '.'
                sb_current = sb_suffix;
                break;

            case 58: // ':'
                // Each ':' opens a new argument, so "a::b" yields an empty first argument followed
                // by "b".
                v_arguments.addElement(sb_current = new StringBuffer());
                break;

            default:
                sb_current.append(c);
                break;
            }
        }

        // An empty part counts as absent: its flag is false and its field stays null.
        if (ownerSet = sb_owner.length() != 0) {
            owner = sb_owner.toString();
        }
        if (memberSet = sb_member.length() != 0) {
            member = sb_member.toString();
        }
        if (suffixSet = sb_suffix.length() != 0) {
            suffix = sb_suffix.toString();
        }
        int argsCount = v_arguments.size();
        if (argsSet = argsCount != 0) {
            arguments = new String[argsCount];
            for (int j = 0; j < argsCount; j++) {
                arguments[j] = ((StringBuffer) v_arguments.elementAt(j)).toString();
            }
        }
    }

    public final boolean hasOwner() {
        return ownerSet;
    }

    public final boolean hasMember() {
        return memberSet;
    }

    public final boolean hasSuffix() {
        return suffixSet;
    }

    public final boolean hasArguments() {
        return argsSet;
    }

    public final String[] getArguments() {
        return arguments;
    }

    public final String getOwner() {
        return owner;
    }

    public final String getMember() {
        return member;
    }

    public final String getSuffix() {
        return suffix;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        ResourcePath resourcepath;
        // A null argument gives false, and an argument that is not a ResourcePath throws
        // ClassCastException. Equal means equal specs, and either both parents null or the parents
        // equal, recursively.
        if ((resourcepath = (ResourcePath) obj) != null) {
            boolean flag = resourcepath.parent == null;
            if (parent != null) {
                flag = parent.equals(resourcepath.parent);
            }
            if (flag && spec.equals(resourcepath.spec)) {
                return true;
            }
        }
        return false;
    }

    public final String toString() {
        // An absent owner, member or suffix prints as "null" through StringBuffer.append.
        StringBuffer string;
        (string = new StringBuffer("")).append(owner).append("~").append(member).append("-").append(suffix)
                .append("-").append(StringUtil.arrayToString(arguments));
        return string.toString();
    }
}
