/**
 * Static helpers for the applet: degree and radian conversion, a bounded random integer, and a
 * decoder. The decoder turns a string made of numeric character codes and plain characters into
 * text, then lowers every character by a shift that depends on the decoded length.
 */
class AR_util {

            public static double AR_deg(double r) {
                    return (r*180)/Math.PI;
            }

            public static double AR_rad(double d) {
                    return (d*Math.PI)/180;
            }

            /**
             * Returns 0 to d inclusive; incrementing first makes d itself reachable, e.g. d=2
             * gives 0, 1 or 2.
             */
            public static int AR_rand(int d) { d++; return (int)(Math.random()*d); }

            public static String AR_verify(String s) {
                    String s1="";
                    int i=0, a1=7, a2=13, k, shift;
                    // per-position offsets of the registration key
                    int [] c={0,0,0,0,0,0,0};
                    // The first character is always skipped; since this is outside the try, an
                    // empty input throws here instead of returning an empty string.
                    s=s.substring(1,s.length());
                    int r=s.length(); 
                    // Inside the try, a malformed or truncated numeric group throws and the method
                    // returns an empty string.
                    try { 
                    while (i<r) {
                            if (s.charAt(i)=='0' || s.charAt(i)=='1' || s.charAt(i)=='2' || s.charAt(i)=='3' || 
                                    s.charAt(i)=='4' || s.charAt(i)=='5' || s.charAt(i)=='6' || s.charAt(i)=='7' || 
                                    s.charAt(i)=='8' || s.charAt(i)=='9' || s.charAt(i)=='-' || s.charAt(i)=='*') {
                                    int xx;
                                    if (s.charAt(i)=='0' || s.charAt(i)=='1' || s.charAt(i)=='2' || s.charAt(i)=='3' || 
                                            s.charAt(i)=='4' || s.charAt(i)=='5' || s.charAt(i)=='6' || s.charAt(i)=='7' || 
                                            s.charAt(i)=='8' || s.charAt(i)=='9') {
                                            // A leading digit starts a three-digit decimal code
                                            // that becomes one character, e.g. 065 yields char
                                            // code 65.
                                            xx = Integer.parseInt(s.substring(i,i+3)); s1+=(char)xx; i+=3;
                                    }
                                    // After a triple, '*' introduces a two-digit code and '-' a
                                    // one-digit code; reaching the end of input leaves the loop.
                                    if (i<r) { if (s.charAt(i)=='*') { xx = Integer.parseInt(s.substring(i+1,i+3)); s1+=(char)xx; i+=3; } }
                                    else break;
                                    if (i<r) { if (s.charAt(i)=='-') { xx = Integer.parseInt(s.substring(i+1,i+2)); s1+=(char)xx; i+=2; } }
                                    else break;
                            } else { s1+=s.charAt(i); i++; } }
                            k=s1.length();
                            // Even length adds k to a1, odd length subtracts k from a2, e.g. k=10
                            // gives 17 and k=9 gives 4.
                            if (k%2==0) shift=a1+k; else shift=a2-k;
                            String s2A=s1, ns1=""; int cc;
                            // The offset from c is chosen by position modulo the array length, so
                            // it repeats for longer strings.
                            for(i=0;i!=k;i++) { cc=(int)s2A.charAt(i)-shift-c[i%c.length]; ns1+=(char)cc; }
                            return ns1;
                    } catch(Exception e) { return ""; }
            }  

}
