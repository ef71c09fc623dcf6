/*
 * Relational and text operators that search criteria apply to library item fields, each with a
 * display label returned by toString. The static lists group them by field kind: six numeric
 * operators, whose first two also serve enums, and six string operators. Each compare overload
 * accepts only its own group and throws IllegalStateException for any other constant, so callers
 * must pick the overload that matches the field's type.
 */
package org.milavan.slrtoolx.model.search.criterion;

public enum Comparator {
    Equal("="),
    Unequal("!="),
    Greater(">"),
    GreaterEqual(">="),
    Smaller("<"),
    SmallerEqual("<="),
    Contains("contains"),
    DoesNotContain("does not contain"),
    Equals("equals"),
    DoesNotEqual("does not equal"),
    StartsWith("starts with"),
    EndsWith("ends with");



    /**
     * Decides which operators suit a numeric field; the first entry, Equal, is what a criterion
     * falls back to when its comparator must be replaced.
     */
    public static Comparator[] numericComparators(){
        return new Comparator[]{Equal,Unequal,Greater,GreaterEqual,Smaller,SmallerEqual};
    }

    public static Comparator[] enumComparators(){
        return new Comparator[]{Equal,Unequal};
    }

    public static Comparator[] stringComparators(){
        return new Comparator[]{Contains,DoesNotContain,Equals,DoesNotEqual,StartsWith,EndsWith};
    }

    /**
     * Label shown to users, e.g. GreaterEqual prints as ">=" and DoesNotContain as "does not
     * contain".
     */
    private String strRepresentation = "";

    Comparator(String representation){
        strRepresentation = representation;
    }

    @Override
    public String toString(){
        return strRepresentation;
    }

    public boolean compare(int left, int right){
        switch(this){
            case Equal:
                return left == right;
            case Unequal:
                return left != right;
            case Greater:
                return left > right;
            case GreaterEqual:
                return left >= right;
            case Smaller:
                return left < right;
            case SmallerEqual:
                return left <= right;
            // Reached by the string operators, which have no numeric meaning.
            default:
                throw new IllegalStateException("The current Comparator is not valid for integers!");
        }
    }

    public boolean compare(double left, double right){
        switch(this){
            case Equal:
                return left == right;
            case Unequal:
                return left != right;
            case Greater:
                return left > right;
            case GreaterEqual:
                return left >= right;
            case Smaller:
                return left < right;
            case SmallerEqual:
                return left <= right;
            default:
                throw new IllegalStateException("The current Comparator is not valid for doubles!");
        }
    }

    /**
     * Case-insensitive by default: "Deep Learning" contains "learning" gives true because both
     * sides are lower-cased first.
     */
    public boolean compare(String left, String right){
        return compare(left, right, true);
    }

    public boolean compare(String left, String right, boolean toLowerCase){
        // Both sides are lower-cased before dispatch, so every string operator treats the flag the
        // same way.
        left = toLowerCase ? left.toLowerCase() : left;
        right = toLowerCase ? right.toLowerCase() : right;
        switch(this){
            case Contains:
                return left.contains(right);
            case DoesNotContain:
                return !left.contains(right);
            case Equals:
                return left.equals(right);
            case DoesNotEqual:
                return !left.equals(right);
            case StartsWith:
                return left.startsWith(right);
            case EndsWith:
                return left.endsWith(right);
            default:
                throw new IllegalStateException("The current Comparator is not valid for strings!");
        }
    }

    /**
     * Enum constants are singletons, so identity comparison is exact equality.
     */
    public boolean compare(Enum left, Enum right){
        switch(this){
            case Equal:
                return left == right;
            case Unequal:
                return left != right;
            default:
                throw new IllegalStateException("The current Comparator is not valid for enums!");
        }
    }

}
