package com.syvolin.fly360.utils;

public class VersionNumber implements Comparable
{
    private int major = 0;
    private int minor = 0;
    private int patch = 0;
    private int build = 0;

    public VersionNumber(String version)
    {
        parseVersion( version );
    }

    @Override
    public int compareTo( Object o )
    {
        return compareVersion((VersionNumber) o);
    }

    private void parseVersion( String version )
    {
        String s = version;
        // Keeps only digits, dots and hyphens, then drops leading separators and splits on runs of
        // them. For example, "v1.2-3b" becomes "1.2-3", which splits into 1, 2, 3, and build stays
        // 0.
        s = s.replaceAll( "[^\\d\\.\\-]","" );
        s = s.replaceAll( "^[\\.\\-]+","" );
        String[] tokens = s.split( "[\\.\\-]+" );

        // A string with no digits leaves one empty token, so every part stays 0. A token too large
        // for an int makes parseInt throw.
        if( tokens.length >= 1 && !tokens[0].isEmpty() )
        {
            major = Integer.parseInt(tokens[0]);

            if( tokens.length >= 2 )
            {
                minor = Integer.parseInt(tokens[1]);

                if( tokens.length >= 3 )
                {
                    patch = Integer.parseInt(tokens[2]);

                    if( tokens.length >= 4 )
                    {
                        build = Integer.parseInt(tokens[3]);
                    }
                }
            }
        }
    }

    /**
     * Compare the specified version numbers and return
     * < 0 : VersionA < VersionB
     * 0   : VersionA == VersionB
     * > 0 : VersionA > VersionB
     */
    public int compareVersion( VersionNumber otherVersion )
    {
        // Only the sign is meaningful. For example, 2.1 against 2.3 gives major 0, then minor 1 -
        // 3 = -2, so the result is negative.
        int result = major - otherVersion.major;

        if( result == 0 )
        {
            result = minor - otherVersion.minor;

            if( result == 0 )
            {
                result = patch - otherVersion.patch;

                if( result == 0 )
                {
                    result = build - otherVersion.build;

                    if( result == 0 )
                    {
                        return( 0 );
                    }
                }
            }
        }

        return( result );
    }
}
