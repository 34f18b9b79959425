/*
 * Static numeric helpers in four groups: null-tolerant Number conversions, a clamp-and-snap
 * routine for each boxed numeric type, plane angle tools, and a pinhole camera projection.
 * Bearings come from getAngleDegrees or getAngleRadians, which turn two points into a slope, pass
 * it to toAngleDegrees or toAngleRadians, then wrap the sum with limitAngle0to360 or
 * limitAngle0to2PI. isInTrapezoid feeds those bearings into inRange. MakeCamMatrix builds a 3x4
 * row-major matrix in a caller-supplied array from the rotation makers, MdotM and McolumnStack,
 * and GetScreenPoint must be given that matrix to map a homogeneous point to pixels; no state is
 * kept between calls.
 */
package nl.dalletia.haarlemtools.jgsmedia.core;

public class GSMDHMath {
    /**
     * The == test fails whenever res1 is NaN, because NaN equals nothing, itself included; the
     * string check then detects NaN by its text and hands back res2.
     */
    public static double pow(double a, double b) {
        // calcola due volte la potenza; se il primo risultato è NaN ritorna il secondo
        double res1 = Math.pow(a,b);
        double res2 = Math.pow(a,b);
        if( res1 ==res2) {
            return res1;
        }
        String res1str = String.valueOf(res1);
        if(res1str.equalsIgnoreCase("NaN")) {
            return res2;
        }
        return res1;
    }
    public static double angleToRadians(double d) {
        // Example: 180 gives PI and 90 gives PI/2.
        return Math.PI/180D * d;
    }
    public static double angleToDegrees(double d) {
        return 180D/Math.PI * d;
    }
    /**
     * A null num yields def; any other value is narrowed by the Number's own conversion, so a
     * Double 3.9 becomes 3 here and an Integer 300 becomes 44 in numberToByte.
     */
    public static int numberToInt(Number num, int def) {
        if(num==null) { return def;}
        return num.intValue();
    }
    public static long numberToLong(Number num, long def) {
        if(num==null) { return def;}
        return num.longValue();
    }
    public static float numberToFloat(Number num, float def) {
        if(num==null) { return def;}
        return num.floatValue();
    }
    public static double numberToDouble(Number num, double def) {
        if(num==null) { return def;}
        return num.doubleValue();
    }
    public static short numberToShort(Number num, short def) {
        if(num==null) { return def;}
        return num.shortValue();
    }
    public static byte numberToByte(Number num, byte def) {
        if(num==null) { return def;}
        return num.byteValue();
    }
    /**
     * The result type follows defaultValue's class, not num's: numberTo(2.7, 0) returns the
     * Integer 2. When defaultValue is null or another Number subclass, num is returned unchanged,
     * or defaultValue if num is null.
     */
    public static Number numberTo(Number num, Number defaultValue) {
        if(defaultValue instanceof Integer) {
            return numberToInt(num, defaultValue.intValue());
        }
        else if(defaultValue instanceof Long) {
            return numberToLong(num, defaultValue.longValue());
        }
        else if(defaultValue instanceof Double) {
            return numberToDouble(num, defaultValue.doubleValue());
        }
        else if(defaultValue instanceof Float) {
            return numberToFloat(num, defaultValue.floatValue());
        }
        else if(defaultValue instanceof Short) {
            return numberToShort(num, defaultValue.shortValue());
        }
        else if(defaultValue instanceof Byte) {
            return numberToByte(num, defaultValue.byteValue());
        }
        if(num == null) {
            return defaultValue;
        }
        return num;
    }
    /**
     * The branch is picked by num's runtime class, and min, max and step are narrowed to that
     * type; any class other than Byte, Short, Long, Float and Double, Integer included, goes
     * through the int branch. The value is clamped into [min, max], and a zero step returns that
     * clamp. Otherwise it is rounded to the nearest multiple of step counted from zero, not from
     * min; a multiple outside the range moves one step inward, and if that step overshoots the
     * other side, the crossed bound itself is returned.
     */
    public static Number limit(Number num, Number min, Number max, Number step) {
        if(num instanceof Byte) {
            byte bvalue = num.byteValue();
            byte bmin = min.byteValue();
            byte bmax = max.byteValue();
            byte bstep = step.byteValue();
            byte blim = (byte)Math.min(Math.max(bmin, bvalue), bmax);
            if(bstep==0) {
                return blim;
            }
            // Dividing in double keeps the fraction for Math.round: byte 7 with step 4 gives 1.75,
            // which rounds to 2 and snaps to 8.
            double steps = blim / (double)bstep;
            long isteps = Math.round(steps);
            int bres = (int)(isteps * bstep);
            // The snap went below min, so move one step up. If that overshoots max, min is
            // returned.
            if(bres < bmin) {
                return (byte)(((bres + bstep) > bmax) ? bmin : (bres + bstep));
            }
            else if(bres > bmax) {
                return (byte)(((bres - bstep) < bmin) ? bmax : (bres - bstep));
            }
            return (byte)bres;
        }
        else if(num instanceof Short) {
            short svalue = num.shortValue();
            short smin = min.shortValue();
            short smax = max.shortValue();
            short sstep = step.shortValue();
            short slim = (short)Math.min(Math.max(smin, svalue), smax);
            if(sstep==0) {
                return slim;
            }
            double steps = slim / (double)sstep;
            long isteps = Math.round(steps);
            int sres = (int)(isteps * sstep);
            if(sres < smin) {
                return (short)(((sres + sstep) > smax) ? smin : (sres + sstep));
            }
            else if(sres > smax) {
                return (short)(((sres - sstep) < smin) ? smax : (sres - sstep));
            }
            return (short)sres;
        }
        else if(num instanceof Long) {
            long lvalue = num.longValue();
            long lmin = min.longValue();
            long lmax = max.longValue();
            long lstep = step.longValue();
            long llim = Math.min(Math.max(lmin, lvalue), lmax);
            if(lstep==0) {
                return llim;
            }
            double steps = llim / (double)lstep;
            long isteps = Math.round(steps);
            long lres = isteps * lstep;
            if(lres < lmin) {
                return ((lres + lstep) > lmax) ? lmin : (lres + lstep);
            }
            else if(lres > lmax) {
                return ((lres - lstep) < lmin) ? lmax : (lres - lstep);
            }
            return lres;
        }
        else if(num instanceof Float) {
            float fvalue = num.floatValue();
            float fmin = min.floatValue();
            float fmax = max.floatValue();
            float fstep = step.floatValue();
            float flim = Math.min(Math.max(fmin, fvalue), fmax);
            if(fstep==0) {
                return flim;
            }
            double steps = flim / (double)fstep;
            long isteps = Math.round(steps);
            float fres = isteps * fstep;
            if(fres < fmin) {
                return ((fres + fstep) > fmax) ? fmin : (fres + fstep);
            }
            else if(fres > fmax) {
                return ((fres - fstep) < fmin) ? fmax : (fres - fstep);
            }
            return fres;
        }
        else if(num instanceof Double) {
            double dvalue = num.doubleValue();
            double dmin = min.doubleValue();
            double dmax = max.doubleValue();
            double dstep = step.doubleValue();
            double dlim = Math.min(Math.max(dmin, dvalue), dmax);
            if(dstep==0) {
                return dlim;
            }
            double steps = dlim / (double)dstep;
            long isteps = Math.round(steps);
            double dres = isteps * dstep;
            if(dres < dmin) {
                return ((dres + dstep) > dmax) ? dmin : (dres + dstep);
            }
            else if(dres > dmax) {
                return ((dres - dstep) < dmin) ? dmax : (dres - dstep);
            }
            return dres;
        }
        else {
            int ivalue = num.intValue();
            int imin = min.intValue();
            int imax = max.intValue();
            int istep = step.intValue();
            int ilim = Math.min(Math.max(imin, ivalue), imax);
            if(istep==0) {
                return ilim;
            }
            // With num 10, min 1, max 10 and step 4: 10/4 = 2.5 rounds up to 3, giving 12 above
            // max, so 12 - 4 = 8 is returned.
            double steps = ilim / (double)istep;
            long isteps = Math.round(steps);
            int ires = (int)(isteps * istep);
            // With num 1, min 1, max 2 and step 4: 0.25 rounds to 0, below min, and 0 + 4 exceeds
            // max, so min 1 is returned.
            if(ires < imin) {
                return ((ires + istep) > imax) ? (int)imin : (ires + istep);
            }
            else if(ires > imax) {
                return ((ires - istep) < imin) ? (int)imax : (ires - istep);
            }
            return ires;
        }
    }
    /**
     * A zero slope gives 0, or 180 when neg is set; Integer.MIN_VALUE and Integer.MAX_VALUE act as
     * vertical markers, giving 270 and 90, as getAngleDegrees sets them. Any other slope gives
     * atan in degrees, strictly between -90 and 90, so the caller adds 180 for leftward
     * directions; neg has no effect outside the zero case.
     */
    public static double toAngleDegrees(double dC, boolean neg) {
        if(dC == 0) {
            return neg ? 180.0 : 0.0;
        }
        else if(dC==Integer.MIN_VALUE) {
            return 270.0;
        }
        else if(dC==Integer.MAX_VALUE) {
            return 90.0;
        }
        return angleToDegrees(Math.atan(dC));
    }
    /**
     * Same as toAngleDegrees, in radians. A zero slope with neg returns PI.
     */
    public static double toAngleRadians(double dC, boolean neg) {
        if(dC == 0) {
            return neg ? Math.PI : 0.0;
        }
        else if(dC==Integer.MIN_VALUE) {
            return Math.PI*3.0/2.0;
        }
        else if(dC==Integer.MAX_VALUE) {
            return Math.PI/2.0;
        }
        // The result lies strictly between -PI/2 and PI/2; getAngleRadians adds PI for leftward
        // vectors.
        return (Math.atan(dC));
    }
    /**
     * Whole turns are removed one at a time: 725 becomes 5 and -30 becomes 330, while NaN fails
     * both tests and is returned as is. The loop runs once per turn, so its cost grows with the
     * input's size.
     */
    public static double limitAngle0to360(double deg_angle) {
        double res = deg_angle;
        if(res>=360) {
            while(res>=360) {
                res-=360;
            }
        }
        else if(res<0) {
            while(res<0) {
                res+=360;
            }
        }
        return res;
    }
    /**
     * The same wrapping in radians into [0, 2*PI): 7 becomes about 0.717 and -1 about 5.283.
     */
    public static double limitAngle0to2PI(double rad_angle) {
        double res = rad_angle;
        if(res>=2*Math.PI) {
            while(res>=2*Math.PI) {
                res-=2*Math.PI;
            }
        }
        else if(res<0) {
            while(res<0) {
                res+=2* Math.PI;
            }
        }
        return res;
    }
    /**
     * The order of angle1 and angle2 does not matter. When they are more than 180 apart, the range
     * is taken across 0/360: for 350 and 10, min becomes 350 and max becomes 370. angle is
     * shifted up by 360 when it lies below that min.
     */
    public static boolean inRange(double angle,double angle1,double angle2) {
        double max = Math.max(angle1,angle2);
        double min = Math.min(angle1,angle2);
        double range = max - min;
        double tmp;
        // With bounds 350 and 10 and angle 5: 5 is below the new min 350, becomes 365, and lies
        // within [350, 370], so the result is true. A range of exactly 180 is not wrapped.
        if(range>180) {
            tmp = max;
            max = min + 360;
            min = tmp;
            if(angle<min) angle += 360;
        }
        // Both bounds are inclusive.
        if(angle>max) return false;
        if(angle<min) return false;
        return true;
    }
    /**
     * The angle is measured from the positive x axis toward the positive y axis. Horizontal
     * vectors get slope 0 with dNeg marking a leftward one, and vertical ones get a marker that
     * toAngleRadians maps to 3*PI/2 or PI/2. Two equal points fall into the horizontal case and
     * give 0.
     */
    public static double getAngleRadians(double p1x,double p1y,double p2x,double p2y) {
        //ritorna l'angolo in radianti
        double dX = p2x - p1x;
        double dY = p2y - p1y;
        double A;
        boolean dNeg=false;
        if(dY==0) {
            A=0;
            if(dX < 0) {
                dNeg = true;
            }
            else {
                dNeg = false;
            }
        }
        else if(dX ==0) {
            if(dY < 0) {
                A=Integer.MIN_VALUE;
            }
            else {
                A=Integer.MAX_VALUE;
            }
        }
        else {
            A = dY / dX;
        }
        // atan alone cannot tell opposite directions apart, so PI is added for non-horizontal
        // leftward vectors; horizontal ones already got PI through dNeg. Example: (0,0) to (-1,-1)
        // has slope 1, so PI/4 + PI = 5*PI/4, and (0,0) to (1,-1) gives -PI/4, wrapped to 7*PI/4.
        return limitAngle0to2PI(toAngleRadians(A,dNeg) + ((dX < 0 && dY != 0) ? Math.PI : 0.0));
    }
    /**
     * Derived as in getAngleRadians, but in degrees: (0,0) to (-1,1) has slope -1, so -45 + 180 =
     * 135, and (0,0) to (0,-5) gives 270.
     */
    public static double getAngleDegrees(double p1x,double p1y,double p2x,double p2y) {
        //ritorna l'angolo in gradi
        double dX = p2x - p1x;
        double dY = p2y - p1y;
        double A;
        boolean dNeg=false;
        if(dY==0) {
            A=0;
            if(dX < 0) {
                dNeg = true;
            }
            else {
                dNeg = false;
            }
        }
        else if(dX ==0) {
            if(dY < 0) {
                A=Integer.MIN_VALUE;
            }
            else {
                A=Integer.MAX_VALUE;
            }
        }
        else {
            A = dY / dX;
        }
        return limitAngle0to360(toAngleDegrees(A,dNeg) + ((dX < 0 && dY != 0) ? 180.0 : 0.0));
    }
    /**
     * Both angles are first reduced into [0, 2*PI). With directionAware, a difference above PI is
     * taken the other way round: 0.1 to 6.2 gives about -0.18 instead of 6.1. A difference below
     * -PI is likewise taken the other way round.
     */
    public static double getAngleDifferenceRadians(double a1,double a2,boolean directionAware) {
        double a1n = limitAngle0to2PI(a1);
        double a2n = limitAngle0to2PI(a2);
        // Without directionAware the raw difference is kept anywhere in (-2*PI, 2*PI), e.g. about
        // -6.1 going from 6.2 to 0.1.
        double ad = a2n - a1n;
        if(directionAware && (ad > Math.PI)) {
            ad = ad - 2*Math.PI;
        }
        else if(directionAware && (ad < -Math.PI)) {
            ad = ad + 2*Math.PI;
        }
        return ad;
    }
    /**
     * With directionAware, 10 to 350 gives -20 instead of 340, and 350 to 10 gives 20 instead of
     * -340.
     */
    public static double getAngleDifferenceDegrees(double a1,double a2,boolean directionAware) {
        double a1n = limitAngle0to360(a1);
        double a2n = limitAngle0to360(a2);
        double ad = a2n - a1n;
        if(directionAware && (ad > 180)) {
            ad = ad - 360;
        }
        else if(directionAware && (ad < -180)) {
            ad = ad + 360;
        }
        return ad;
    }
    /**
     * Corners are given as top-left, top-right, bottom-right and bottom-left. The point's bearing
     * from the top-left corner must lie between that corner's bearings to its two neighbours, and
     * its bearing from the bottom-right corner between that corner's two; the other corners are
     * not tested. inRange always picks the arc of at most 180 degrees. Example: square
     * (0,0),(10,0),(10,10),(0,10) with point (5,5): 45 lies in [0, 90] and 225 in [180, 270], so
     * true.
     */
    public static boolean isInTrapezoid(double x,double y,
                                        double ttlx,double ttly,double ttrx,double ttry,
                                        double tbrx,double tbry,double tblx,double tbly) {
        double trtlAngle = getAngleDegrees(ttlx,ttly,ttrx,ttry);
        double tlblAngle = getAngleDegrees(ttlx,ttly,tblx,tbly);
        double tlAngle = getAngleDegrees(ttlx,ttly,x,y);
        if(!inRange(tlAngle,trtlAngle,tlblAngle)) return false;
        double brtrAngle = getAngleDegrees(tbrx,tbry,ttrx,ttry);
        double brblAngle = getAngleDegrees(tbrx,tbry,tblx,tbly);
        double brAngle = getAngleDegrees(tbrx,tbry,x,y);
        return inRange(brAngle,brtrAngle,brblAngle);
    }
//------------------- SEZIONE CALCOLO DELLA PROIEZIONE PROSPETTICA -------------------
    public static void MakeRotXMatrix(double[] R,double angle) {
        // Matrices here are flat row-major arrays, a 3x3 one holding row r, column c at index
        // 3*r+c; R needs at least 9 entries and is overwritten.
        R[0]=1; R[1]=0;             R[2]=0;
        R[3]=0; R[4]=Math.cos(angle);    R[5]=-Math.sin(angle);
        R[6]=0; R[7]=Math.sin(angle);    R[8]=Math.cos(angle);
    }
    public static void MakeRotYMatrix(double[] R,double angle) {
        R[0]=Math.cos(angle);    R[1]=0; R[2]=Math.sin(angle);
        R[3]=0;             R[4]=1; R[5]=0;
        R[6]=-Math.sin(angle);   R[7]=0; R[8]=Math.cos(angle);
    }
    /**
     * R[3] and R[4] copy R[1] and R[0], so those must be written first; +sin sits above the
     * diagonal, as in MakeRotYMatrix.
     */
    public static void MakeRotZMatrix(double[] R,double angle) {
        R[0]=Math.cos(angle);    R[1]=Math.sin(angle); R[2]=0;
        R[3]=-R[1];              R[4]=R[0]; R[5]=0;
        R[6]=0;                  R[7]=0;             R[8]=1;
    }
    // R(rowsA,colsB) = A(rowsA,colsA).B(colsA,colsB)
    public static void MdotM(double[] R,double[] A,double[] B,int rowsA,int colsA,int colsB) {
        // R must be a different array from A and B, since R's entries are written while later rows
        // of A and columns of B are still read; R needs rowsA*colsB entries. With colsB 1, B is a
        // column vector, as MakeCamMatrix uses it for Pos.
        for(int i=0; i<rowsA; i++) {
            for(int j=0; j<colsB; j++) {
                double res=0;
                for(int k=0; k<colsA; k++) {
                    res += A[i*colsA+k]*B[k*colsB+j];
                }
                R[i*colsB+j]=res;
            }
        }
    }
    /**
     * R gets rowsA rows of colsA+1 entries, each row of A followed by V's entry for that row: a
     * 3x3 A and a 3-entry V give a 3x4 R with V[i] at index 4*i+3.
     */
    public static void McolumnStack(double[] R,double[] A,double[] V,int rowsA,int colsA) {
        for(int i=0; i<rowsA; i++) {
            for(int j=0; j<colsA; j++) {
                R[i*(colsA+1)+j]=A[i*colsA+j];
            }
        }
        for(int i=0; i<rowsA; i++) {
            R[i*(colsA+1)+colsA]=V[i];
        }
    }
    /**
     * R is colsA by rowsA: entry (i, j) of A lands at row j, column i, stored at j*rowsA+i. R must
     * not be A, or entries are overwritten before they are read.
     */
    public static void MTranspose(double[] R,double[] A,int rowsA,int colsA) {
        for(int i=0; i<rowsA; i++) {
            for(int j=0; j<colsA; j++) {
                R[j*rowsA+i]=A[i*colsA+j];
            }
        }
    }
    /**
     * Adds v2 into v1 in place; only the first three entries are touched.
     */
    public static void VectorAdd(double[] v1,double[] v2) {
        v1[0]+=v2[0]; v1[1]+=v2[1]; v1[2]+=v2[2];
    }

    // yaw,pitch,roll in radianti
    public static void MakeCamMatrix(double x,double y,double z,
                                     double yaw,double pitch,double roll,
                                     double szx,double szy,double f,double[] camMatrix) {
        // genera la matrice di camera leggendo i parametri e applicando lo swap
        // per cambiare coordinate al sistema
        double[] T = {0,-1,0,0,0,-1,1,0,0};
        // The swap matrix T sends a vector (x, y, z) to (-y, -z, x), so world x becomes the third
        // coordinate that GetScreenPoint divides by, and world y and z become the first two axes
        // with their signs flipped.
        double[] Y = new double[9];
        double[] P = new double[9];
        double[] R = new double[9];
        double[] R1 = new double[9];
        double[] R2 = new double[9];
        double[] R3 = new double[9];
        double[] Pos  = new double[3];
        double[] N  = new double[3];
        double[] Cn = new double[12];
        // camMatrix ends up as K times [R1 | N], a 3x4 row-major matrix, so the caller's array
        // needs at least 12 entries; these scratch arrays are allocated anew on each call.
        double[] K = new double[9];

        // prepara la rotazione
        MakeRotZMatrix(Y,yaw);
        // Yaw turns about z, pitch about y and roll about x; in the product Y.P.R, roll acts on a
        // vector first.
        MakeRotYMatrix(P,pitch);
        MakeRotXMatrix(R,roll);
        // R3=Y*P*R
        MdotM(R2,Y,P,3,3,3);
        MdotM(R3,R2,R,3,3,3);

        // applica swap
        MdotM(R1,T,R3,3,3,3);

        // prepara la traslazione
        Pos[0]=x; Pos[1]=y; Pos[2]=z;
        // The translation column is -R1.Pos, the position rotated and swapped like the axes.
        MdotM(N,R1,Pos,3,3,1);
        // With the camera at the origin N stays zero, and [R1 | N] carries only the rotation.
        for(int i=0; i<3; i++) N[i]*=-1;

        // prepara la matrice [R1 | N]
        McolumnStack(Cn,R1,N,3,3);

        // prepara la matrice dei parametri intrinseci
        for(int i=0; i<9; i++) K[i]=0;
        // K[0] and K[4] scale x and y separately, from szx and szy. K[2] and K[5] put the
        // principal point at the image centre, e.g. (960, 540) for szx 1920 and szy 1080, and K[8]
        // stays 1 so the third row passes the depth through.
        double ff=f / 6.4e-6;
        K[0]=ff * szx/5120;
        K[4]=ff * szy/3840;
        K[8]=1;
        K[2]=0.5D * szx;
        K[5]=0.5D * szy;
        // moltiplica infine i due pezzi
        MdotM(camMatrix,K,Cn,3,3,4);
    }
    /**
     * V3 must hold four entries, the point's x, y and z followed by 1, since the product reads
     * four columns; P needs three. P[0] and P[1] are divided by the depth P[2], which stays
     * undivided; a depth of zero yields infinite or NaN coordinates.
     */
    public static void GetScreenPoint(double[] camMatrix,double[] V3,double[] P) {
        MdotM(P,camMatrix,V3,3,4,1);
        P[0]/=P[2];
        P[1]/=P[2];
    }
}
