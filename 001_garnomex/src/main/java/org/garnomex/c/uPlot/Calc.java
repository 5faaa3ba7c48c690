package org.garnomex.c.uPlot;

public abstract class Calc {

	public static final double HALF_PI = 0.5 * Math.PI;
	/**
	 * ln(Double.MAX_VALUE) is about 709.78. Math.exp of anything larger overflows to infinity, so
	 * the complex exp/sin/cos/tan methods clamp exponents to this bound.
	 */
	public static final double EXPLIM = Math.log(Double.MAX_VALUE);

	// common double values

	public static final double[] CPX_ZERO = { 0.0, 0.0 };
	/**
	 * These public constants are mutable arrays. Passing one as the result-out argument of an
	 * in-place method (av, mv, dv, ...) would change it for every user, so use them only as
	 * read-only inputs.
	 */
	public static final double[] CPX_ONE = { 1.0, 0.0 };
	public static final double[] CPX_I = { 0.0, 1.0 };
	public static final double[] CPX_M_ONE = { -1.0, 0.0 };
	public static final double[] CPX_M_I = { 0.0, -1.0 };
	public static final double[] CPX_M_HALF_I = { 0.0, -0.5 };

	/**
	 * Mutable like the complex constants above; never pass them as the result-out argument of vva,
	 * vvs, vvxp or vvmp.
	 */
	public static final double[] VEC_ZERO = { 0.0, 0.0, 0.0 };
	public static final double[] VEC_I = { 1.0, 0.0, 0.0 };
	public static final double[] VEC_J = { 0.0, 1.0, 0.0 };
	public static final double[] VEC_K = { 0.0, 0.0, 1.0 };

	// local temporary memories

	private static double[] vtmp = { 0.0, 0.0, 0.0 };
	/**
	 * vtmp, vftmp, ctmp and ctmp2 are shared static scratch buffers. Every method that writes them
	 * is neither thread safe nor reentrant, so two threads must not run such methods at the same
	 * time.
	 */
	private static float[] vftmp = { 0.0f, 0.0f, 0.0f };
	private static double[] ctmp = { 0.0, 0.0 };
	private static double[] ctmp2 = { 0.0, 0.0 };

	/**
	 * 
	 * 3D vector operations
	 */

	public static double[] vm(double[] a, double b) {
		return new double[] { a[0] * b, a[1] * b, a[2] * b };
	}

	/**
	 * scalar product of two vectors
	 * 
	 * @param a
	 *            first vector of scalar product
	 * @param b
	 *            second vector of scalar product
	 * @return double scalar product of a and b
	 */
	public static double vsp(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	/**
	 * scalar product of two vectors
	 * 
	 * @param a
	 *            first vector of scalar product
	 * @param b
	 *            second vector of scalar product
	 * @return float scalar product of a and b
	 */
	public static float vsp(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	/**
	 * length of vector
	 * 
	 * @param a
	 *            vector
	 * @return length of vector
	 */
	public static double vlen(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	/**
	 * length of vector
	 * 
	 * @param a
	 *            vector
	 * @return length of vector
	 */
	public static float vlen(float[] a) {
		return (float) Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	/**
	 * addition of two vector within 3D-space
	 * 
	 * @param a
	 *            vector
	 * @param b
	 *            vector
	 * @return vector a+b
	 */
	public static double[] va(double[] a, double[] b) {
		double[] ret = new double[3];
		ret[0] = a[0] + b[0];
		ret[1] = a[1] + b[1];
		ret[2] = a[2] + b[2];
		return (ret);
	}

	/**
	 * addition of vector b to vector a
	 * 
	 * @param a
	 *            vector
	 * @param b
	 *            vector
	 * 
	 *            vector a = a+b
	 */
	public static void vva(double[] a, double[] b) {
		a[0] += b[0];
		a[1] += b[1];
		a[2] += b[2];
	}

	/**
	 * subtraction of two vector within 3D-space
	 * 
	 * @param a
	 *            vector
	 * @param b
	 *            vector
	 * @return vector a-b
	 */
	public static double[] vs(double[] a, double[] b) {
		double[] ret = new double[3];
		ret[0] = a[0] - b[0];
		ret[1] = a[1] - b[1];
		ret[2] = a[2] - b[2];
		return (ret);
	}

	/**
	 * subtraction of vector b to vector a
	 * 
	 * @param a
	 *            vector
	 * @param b
	 *            vector
	 * 
	 *            vector a = a-b
	 */
	public static void vvs(double[] a, double[] b) {
		a[0] -= b[0];
		a[1] -= b[1];
		a[2] -= b[2];
	}

	/**
	 * calculates the included angle of two vectors
	 * 
	 * @param a
	 *            does not have to be normalized
	 * @param b
	 *            does not have to be normalized
	 * @return angle in radian
	 */
	public static double vabAlpha(double[] a, double[] b) {
		// A zero-length vector gives 0/0 and hence NaN.
		return Math.acos(vsp(a, b) / (vlen(a) * vlen(b)));
	}

	/**
	 * calculates the included angle of two vectors
	 * 
	 * @param a
	 *            does not have to be normalized
	 * @param b
	 *            does not have to be normalized
	 * @return cos angle in radian
	 */
	public static double vabCosAlpha(double[] a, double[] b) {
		// A zero-length vector gives NaN.
		return vsp(a, b) / (vlen(a) * vlen(b));
	}

	/**
	 * calculates the cos of the included angle of two vectors
	 * 
	 * @param a
	 *            lenght 3, does not have to be normalized
	 * @param b
	 *            lenght 3, does not have to be normalized
	 * @return cos(alpha) in [-1,1]
	 */
	public static float vabCosAlpha(float[] a, float[] b) {
		float scalarProduct = vsp(a, b);
		float la = vlen(a);
		float lb = vlen(b);
		float cosGamma = scalarProduct / (la * lb);
		return cosGamma;
	}

	/**
	 * calculates the cos of the included angle of two vectors, but returns 0
	 * if |a|^2 + |b|^2 >= |a-b|^2, i.e. if the included angle is at most a
	 * right angle
	 * 
	 * @param a
	 *            lenght 3, does not have to be normalized
	 * @param b
	 *            lenght 3, does not have to be normalized
	 * @return cos(alpha) for an obtuse included angle, otherwise 0
	 */
	public static float vabCosAlphaAcute(float[] a, float[] b) {
		// By the law of cosines |a-b|^2 = |a|^2+|b|^2-2a.b, so the test holds exactly when a.b >=
		// 0. The method therefore returns only negative cosines or 0. Example: a=(1,0,0),
		// b=(-1,1,0) gives 3 < 5, so it returns -1/sqrt(2), about -0.707. It overwrites the shared
		// vftmp.
		float scalarProduct = vsp(a, b);
		float la = vlen(a);
		float lb = vlen(b);
		vftmp[0] = a[0] - b[0];
		vftmp[1] = a[1] - b[1];
		vftmp[2] = a[2] - b[2];
		float lc = vlen(vftmp);
		float cosGamma = (la * la + lb * lb >= lc * lc) ? 0 : scalarProduct
				/ (la * lb);
		return cosGamma;
	}

	/**
	 * calculates the cos of the included angle of two vectors, but returns 0
	 * if |a|^2 + |b|^2 < |a-b|^2, i.e. if the included angle is obtuse
	 * 
	 * @param a
	 *            lenght 3, does not have to be normalized
	 * @param b
	 *            lenght 3, does not have to be normalized
	 * @return cos(alpha) in [0,1] for a non-obtuse included angle, otherwise 0
	 */
	public static float vabCosAlphaNonAcute(float[] a, float[] b) {
		// The same law-of-cosines test, inverted. It returns 0 when a.b < 0, otherwise the cosine
		// in [0,1]. It overwrites the shared vftmp.
		float scalarProduct = vsp(a, b);
		float la = vlen(a);
		float lb = vlen(b);
		vftmp[0] = a[0] - b[0];
		vftmp[1] = a[1] - b[1];
		vftmp[2] = a[2] - b[2];
		float lc = vlen(vftmp);
		float cosGamma = (la * la + lb * lb < lc * lc) ? 0 : scalarProduct
				/ (la * lb);
		return cosGamma;
	}

	/**
	 * vectorial product of two vectors within the 3D-space
	 * 
	 * @param a
	 *            vector
	 * @param b
	 *            vector
	 * @return a x b
	 */
	public static double[] vxp(double[] a, double[] b) {
		double[] ret = new double[3];
		ret[0] = a[1] * b[2] - a[2] * b[1];
		ret[1] = a[2] * b[0] - a[0] * b[2];
		ret[2] = a[0] * b[1] - a[1] * b[0];
		return (ret);
	}

	/**
	 * vectorial product of two vectors within the 3D-space
	 * 
	 * @param a
	 *            vector, result out
	 * @param b
	 *            vector, will not be changed.
	 * 
	 *            a = a x b
	 */
	public static void vvxp(double[] a, double[] b) {
		// The result goes to vtmp first because a is both input and output. Writing a[0] directly
		// would corrupt the a[0] read for the later components. Not thread safe.
		vtmp[0] = a[1] * b[2] - a[2] * b[1];
		vtmp[1] = a[2] * b[0] - a[0] * b[2];
		vtmp[2] = a[0] * b[1] - a[1] * b[0];
		a[0] = vtmp[0];
		a[1] = vtmp[1];
		a[2] = vtmp[2];
	}

	/**
	 * vectorial product of two vectors within the 3D-space
	 * 
	 * @param a
	 *            vector, will not be changed.
	 * @param b
	 *            vector, will not be changed.
	 * @param c
	 *            result, result out
	 * 
	 *            c = a x b
	 */
	public static void vvxp(double[] a, double[] b, double[] c) {
		// Writes c component by component, so c must be a different array from a and b.
		c[0] = a[1] * b[2] - a[2] * b[1];
		c[1] = a[2] * b[0] - a[0] * b[2];
		c[2] = a[0] * b[1] - a[1] * b[0];
	}

	/**
	 * vectorial product of two vectors within the 3D-space
	 * 
	 * @param a
	 *            vector, will not be changed.
	 * @param b
	 *            vector, will not be changed.
	 * @param c
	 *            result, result out
	 * 
	 *            c = a x b
	 */
	public static void vvxp(double[] a, double[] b, float[] c) {
		c[0] = (float) (a[1] * b[2] - a[2] * b[1]);
		c[1] = (float) (a[2] * b[0] - a[0] * b[2]);
		c[2] = (float) (a[0] * b[1] - a[1] * b[0]);
	}

	/**
	 * vectorial product of two vectors within the 3D-space
	 * 
	 * @param a
	 *            vector, will not be changed.
	 * @param b
	 *            vector, will not be changed.
	 * @param c
	 *            result, result out
	 * 
	 *            c = b x a
	 */
	public static void vnvxp(double[] a, double[] b, float[] c) {
		// Operand order is swapped against vvxp, so c = b x a = -(a x b).
		c[0] = (float) (a[2] * b[1] - a[1] * b[2]);
		c[1] = (float) (a[0] * b[2] - a[2] * b[0]);
		c[2] = (float) (a[1] * b[0] - a[0] * b[1]);
	}

	/**
	 * multiply a vector with a 3x3 matrix
	 * 
	 * @param a
	 *            vector, result out
	 * @param m
	 *            matrix with size of 3x3
	 * 
	 *            a = m x a
	 */
	public static void vvmp(double[] a, double[][] m) {
		// a is copied first because every output row reads all three original components. Not
		// thread safe.
		vtmp[0] = a[0];
		vtmp[1] = a[1];
		vtmp[2] = a[2];
		// m is indexed m[row][column] and a is treated as a column vector.
		a[0] = m[0][0] * vtmp[0] + m[0][1] * vtmp[1] + m[0][2] * vtmp[2];
		a[1] = m[1][0] * vtmp[0] + m[1][1] * vtmp[1] + m[1][2] * vtmp[2];
		a[2] = m[2][0] * vtmp[0] + m[2][1] * vtmp[1] + m[2][2] * vtmp[2];
	}

	/**
	 * multiply a vector with a 3x3 matrix
	 * 
	 * @param a
	 *            vector, result out
	 * @param m
	 *            matrix with size of 3x3
	 * 
	 *            a = m x a
	 * 
	 *            this method is not thread safe due to the use of vftmp.
	 */
	public static void vvmp(float[] a, float[][] m) {
		vftmp[0] = a[0];
		vftmp[1] = a[1];
		vftmp[2] = a[2];
		a[0] = m[0][0] * vftmp[0] + m[0][1] * vftmp[1] + m[0][2] * vftmp[2];
		a[1] = m[1][0] * vftmp[0] + m[1][1] * vftmp[1] + m[1][2] * vftmp[2];
		a[2] = m[2][0] * vftmp[0] + m[2][1] * vftmp[1] + m[2][2] * vftmp[2];
	}

	/**
	 * 
	 * general mathematical tools
	 */

	/**
	 * provide normalization of any angle phi in [0, 2*PI]
	 * 
	 * @param phi
	 *            angle
	 * @return phi normalized angle in range [0, 2*PI]
	 */
	public static double normPhi(double phi) {
		double phiN = phi;
		double twoPi = 2.0 * Math.PI;
		// phi must be finite; NaN is returned unchanged. The result lies in [0, 2*pi), and the
		// loop count grows with |phi|/(2*pi).
		while (phiN >= twoPi) {
			phiN -= twoPi;
		}
		while (phiN < 0.0) {
			phiN += twoPi;
		}
		return phiN;
	}

	/**
	 * alternating sign depending on the integer part of the argument
	 * 
	 * @param a
	 *            argument
	 * @return 1 if floor(a) is even, -1 if it is odd
	 */
	public static int sgn(double a) {
		// b - 2*(b/2) is the truncated remainder, so any odd floor, positive or negative, gives a
		// nonzero value. Example: a=-0.5 has floor -1, which gives -1; a=2.7 has floor 2, which
		// gives 1.
		long b = Math.round(Math.floor(a));
		b -= 2 * (b / 2);
		if (b == 0)
			return 1;
		else
			return -1;
	}

	/**
	 * unit step (Heavyside, Heaviside step)
	 * 
	 * @param a
	 *            argument of step-function
	 * @return a = step(a)
	 */
	public static int step(double a) {
		// The step at 0 itself is 0, not 1.
		if (a <= 0)
			return 0;
		else
			return 1;
	}

	/**
	 * internal factorial fac() for n < 1, return 1
	 * 
	 * @param n
	 *            integer in [0,170]
	 * @return n!
	 */
	public static double fac(int n) {
		// Table of n! for n in 1..170. 170! (about 7.26e306) is the last factorial below
		// Double.MAX_VALUE. Entries from 21 on are rounded decimal approximations.
		switch (n) {
		case 1:
			return 1d;
		case 2:
			return 2d;
		case 3:
			return 6d;
		case 4:
			return 24d;
		case 5:
			return 120d;
		case 6:
			return 720d;
		case 7:
			return 5040d;
		case 8:
			return 40320d;
		case 9:
			return 362880d;
		case 10:
			return 3628800d;
		case 11:
			return 39916800d;
		case 12:
			return 479001600d;
		case 13:
			return 6227020800d;
		case 14:
			return 87178291200d;
		case 15:
			return 1307674368000d;
		case 16:
			return 20922789888000d;
		case 17:
			return 355687428096000d;
		case 18:
			return 6402373705728000d;
		case 19:
			return 121645100408832000d;
		case 20:
			return 2432902008176640000d;
		case 21:
			return 5.10909421717094e19;
		case 22:
			return 1.12400072777761e21;
		case 23:
			return 2.5852016738885e22;
		case 24:
			return 6.2044840173324e23;
		case 25:
			return 1.5511210043331e25;
		case 26:
			return 4.03291461126606e26;
		case 27:
			return 1.08888694504184e28;
		case 28:
			return 3.04888344611714e29;
		case 29:
			return 8.8417619937397e30;
		case 30:
			return 2.65252859812191e32;
		case 31:
			return 8.22283865417792e33;
		case 32:
			return 2.63130836933694e35;
		case 33:
			return 8.68331761881189e36;
		case 34:
			return 2.95232799039604e38;
		case 35:
			return 1.03331479663861e40;
		case 36:
			return 3.71993326789901e41;
		case 37:
			return 1.37637530912263e43;
		case 38:
			return 5.23022617466601e44;
		case 39:
			return 2.03978820811974e46;
		case 40:
			return 8.15915283247898e47;
		case 41:
			return 3.34525266131638e49;
		case 42:
			return 1.40500611775288e51;
		case 43:
			return 6.04152630633738e52;
		case 44:
			return 2.65827157478845e54;
		case 45:
			return 1.1962222086548e56;
		case 46:
			return 5.50262215981209e57;
		case 47:
			return 2.58623241511168e59;
		case 48:
			return 1.24139155925361e61;
		case 49:
			return 6.08281864034268e62;
		case 50:
			return 3.04140932017134e64;
		case 51:
			return 1.55111875328738e66;
		case 52:
			return 8.06581751709439e67;
		case 53:
			return 4.27488328406003e69;
		case 54:
			return 2.30843697339241e71;
		case 55:
			return 1.26964033536583e73;
		case 56:
			return 7.10998587804864e74;
		case 57:
			return 4.05269195048772e76;
		case 58:
			return 2.35056133128288e78;
		case 59:
			return 1.3868311854569e80;
		case 60:
			return 8.32098711274139e81;
		case 61:
			return 5.07580213877225e83;
		case 62:
			return 3.14699732603879e85;
		case 63:
			return 1.98260831540444e87;
		case 64:
			return 1.26886932185884e89;
		case 65:
			return 8.24765059208247e90;
		case 66:
			return 5.44344939077443e92;
		case 67:
			return 3.64711109181887e94;
		case 68:
			return 2.48003554243683e96;
		case 69:
			return 1.71122452428141e98;
		case 70:
			return 1.19785716699699e100;
		case 71:
			return 8.50478588567862e101;
		case 72:
			return 6.12344583768861e103;
		case 73:
			return 4.47011546151268e105;
		case 74:
			return 3.30788544151939e107;
		case 75:
			return 2.48091408113954e109;
		case 76:
			return 1.88549470166605e111;
		case 77:
			return 1.45183092028286e113;
		case 78:
			return 1.13242811782063e115;
		case 79:
			return 8.94618213078297e116;
		case 80:
			return 7.15694570462638e118;
		case 81:
			return 5.79712602074737e120;
		case 82:
			return 4.75364333701284e122;
		case 83:
			return 3.94552396972066e124;
		case 84:
			return 3.31424013456535e126;
		case 85:
			return 2.81710411438055e128;
		case 86:
			return 2.42270953836727e130;
		case 87:
			return 2.10775729837953e132;
		case 88:
			return 1.85482642257398e134;
		case 89:
			return 1.65079551609085e136;
		case 90:
			return 1.48571596448176e138;
		case 91:
			return 1.3520015276784e140;
		case 92:
			return 1.24384140546413e142;
		case 93:
			return 1.15677250708164e144;
		case 94:
			return 1.08736615665674e146;
		case 95:
			return 1.03299784882391e148;
		case 96:
			return 9.91677934870949e149;
		case 97:
			return 9.61927596824821e151;
		case 98:
			return 9.42689044888324e153;
		case 99:
			return 9.33262154439441e155;
		case 100:
			return 9.33262154439441e157;
		case 101:
			return 9.42594775983836e159;
		case 102:
			return 9.61446671503512e161;
		case 103:
			return 9.90290071648618e163;
		case 104:
			return 1.02990167451456e166;
		case 105:
			return 1.08139675824029e168;
		case 106:
			return 1.14628056373471e170;
		case 107:
			return 1.22652020319614e172;
		case 108:
			return 1.32464181945183e174;
		case 109:
			return 1.44385958320249e176;
		case 110:
			return 1.58824554152274e178;
		case 111:
			return 1.76295255109024e180;
		case 112:
			return 1.97450685722107e182;
		case 113:
			return 2.23119274865981e184;
		case 114:
			return 2.54355973347219e186;
		case 115:
			return 2.92509369349301e188;
		case 116:
			return 3.3931086844519e190;
		case 117:
			return 3.96993716080872e192;
		case 118:
			return 4.68452584975429e194;
		case 119:
			return 5.5745857612076e196;
		case 120:
			return 6.68950291344912e198;
		case 121:
			return 8.09429852527344e200;
		case 122:
			return 9.8750442008336e202;
		case 123:
			return 1.21463043670253e205;
		case 124:
			return 1.50614174151114e207;
		case 125:
			return 1.88267717688893e209;
		case 126:
			return 2.37217324288005e211;
		case 127:
			return 3.01266001845766e213;
		case 128:
			return 3.8562048236258e215;
		case 129:
			return 4.97450422247729e217;
		case 130:
			return 6.46685548922047e219;
		case 131:
			return 8.47158069087882e221;
		case 132:
			return 1.118248651196e224;
		case 133:
			return 1.48727070609069e226;
		case 134:
			return 1.99294274616152e228;
		case 135:
			return 2.69047270731805e230;
		case 136:
			return 3.65904288195255e232;
		case 137:
			return 5.01288874827499e234;
		case 138:
			return 6.91778647261949e236;
		case 139:
			return 9.61572319694109e238;
		case 140:
			return 1.34620124757175e241;
		case 141:
			return 1.89814375907617e243;
		case 142:
			return 2.69536413788816e245;
		case 143:
			return 3.85437071718007e247;
		case 144:
			return 5.5502938327393e249;
		case 145:
			return 8.04792605747199e251;
		case 146:
			return 1.17499720439091e254;
		case 147:
			return 1.72724589045464e256;
		case 148:
			return 2.55632391787286e258;
		case 149:
			return 3.80892263763057e260;
		case 150:
			return 5.71338395644585e262;
		case 151:
			return 8.62720977423323e264;
		case 152:
			return 1.31133588568345e267;
		case 153:
			return 2.00634390509568e269;
		case 154:
			return 3.08976961384735e271;
		case 155:
			return 4.78914290146339e273;
		case 156:
			return 7.47106292628289e275;
		case 157:
			return 1.17295687942641e278;
		case 158:
			return 1.85327186949373e280;
		case 159:
			return 2.94670227249504e282;
		case 160:
			return 4.71472363599206e284;
		case 161:
			return 7.59070505394721e286;
		case 162:
			return 1.22969421873945e289;
		case 163:
			return 2.0044015765453e291;
		case 164:
			return 3.28721858553429e293;
		case 165:
			return 5.42391066613159e295;
		case 166:
			return 9.00369170577843e297;
		case 167:
			return 1.503616514865e300;
		case 168:
			return 2.5260757449732e302;
		case 169:
			return 4.2690680090047e304;
		case 170:
			return 7.25741561530799e306;

		// Every n outside 1..170, including 0, negative n and n > 170, yields 1. Large n therefore
		// does not overflow; it silently returns 1.
		default:
			return 1d;

		}
	}

	/**
	 * internal factorial fac() for n < 1, return 1
	 * 
	 * @param p
	 *            argument p = n+1, with n in [0,170]
	 * @return fac(n) = p!
	 */
	public static double fac(double p) {
		// Truncates toward negative infinity first, so 4.9 gives 4! = 24 and -0.5 gives fac(-1) =
		// 1.
		return fac((int) Math.floor(p));
	}

	/**
	 * internal factorial fac() for n < 1, return 1
	 * 
	 * @param p
	 *            argument p = n+1, with n in [0,170]
	 * @return fac(n) = p!
	 */
	public static double[] fac(double[] p) {
		double[] ret = new double[2];
		double phi = cphi(p);
		// n = floor(|p|) and the phase is multiplied by n, so the result is n! * e^(i*n*arg p).
		// Example: p=(0,2) gives n=2 and phase pi, so 2*e^(i*pi), about (-2,0). For |p| < 1 or |p|
		// >= 171 the result is (1,0).
		int n = (int) Math.floor(cabs(p));
		if (((n > 0) & (n <= 170)) != false) {
			phi *= n;
			ret[0] = fac(n) * Math.cos(phi);
			ret[1] = fac(n) * Math.sin(phi);
		} else {
			ret[0] = 1;
			ret[1] = 0;
		}
		return ret;
	}

	/**
	 * internal factorial fac() for n < 1, return 1
	 * 
	 * @param p
	 *            argument p = n+1, with n in [0,170]
	 * @return fac(n) = p!
	 */
	public static void facv(double[] p) {
		double phi = cphi(p);
		// Same rule as fac(double[]), but it overwrites p.
		int n = (int) Math.floor(cabs(p));
		if (((n > 0) & (n <= 170)) != false) {
			phi *= n;
			p[0] = fac(n) * Math.cos(phi);
			p[1] = fac(n) * Math.sin(phi);
		} else {
			p[0] = 1;
			p[1] = 0;
		}
	}

	/**
	 * provide modulo operator, independent from that the result of % is not
	 * predictable for negative input
	 * 
	 * @param a
	 *            argument of mod a mod b
	 * @param b
	 *            quotient of mod a mod b
	 * @return a mod b
	 */
	public static int mod(int a, int b) {
		// Floored division is used, so the result takes the sign of b:
		// mod(-7,3) = -7-(-3*3) = 2. b = 0 throws ArithmeticException.
		int ret = Math.floorDiv(a, b);
		ret = a - ret * b;
		return ret;
	}

	/**
	 * 
	 * 
	 * complex operations in the Gaussian plane
	 * 
	 * 
	 * 
	 * get amplitude |p|
	 * 
	 * @param p
	 *            input
	 * @return double amplitude |p|
	 */
	public static double cabs(double[] p) {
		return Math.sqrt(p[0] * p[0] + p[1] * p[1]);
	}

	/**
	 * get amplitude |p|
	 * 
	 * @param p
	 *            input
	 * @return float amplitude |p|
	 */
	public static float cabs(float[] p) {
		return (float) Math.sqrt(p[0] * p[0] + p[1] * p[1]);
	}

	/**
	 * get phase phi = atan(Im(p)/Re(p))
	 * 
	 * @param p
	 *            input
	 * @return phase phi = atan(Im(p)/Re(p))
	 */
	public static double cphi(double[] p) {
		return Math.atan2(p[1], p[0]);
	}

	/**
	 * get phase phi = atan(Im(p)/Re(p))
	 * 
	 * @param p
	 *            input
	 * @return phase phi = atan(Im(p)/Re(p))
	 */
	public static float cphi(float[] p) {
		return (float) Math.atan2(p[1], p[0]);
	}

	/**
	 * addition of complex numbers a+b
	 * 
	 * @param p1
	 *            summand
	 * @param p2
	 *            summand
	 * @return ret = p1+p2
	 */
	public static double[] a(double[] p1, double[] p2) {
		return new double[] { p1[0] + p2[0], p1[1] + p2[1] };
	}

	/**
	 * addition p2 to p1
	 * 
	 * @param p1
	 *            summand, result out
	 * @param p2
	 *            summand
	 */
	public static void av(double[] p1, double[] p2) {
		p1[0] += p2[0];
		p1[1] += p2[1];
	}

	/**
	 * addition of complex numbers a+b
	 * 
	 * @param p1
	 *            complex summand
	 * @param p2
	 *            double summand
	 * @return ret = p1+p2
	 */
	public static double[] a(double[] p1, double p2) {
		return new double[] { p1[0] + p2, p1[1] };
	}

	/**
	 * addition p2 to p1
	 * 
	 * @param p1
	 *            summand, result out
	 * @param p2
	 *            summand
	 */
	public static void av(double[] p1, double p2) {
		p1[0] += p2;
	}

	/**
	 * subtraction in complex numbers s = p1-p2
	 * 
	 * @param p1
	 *            complex minuend
	 * @param p2
	 *            complex subtrahend
	 */
	public static double[] s(double[] p1, double[] p2) {
		return new double[] { p1[0] - p2[0], p1[1] - p2[1] };
	}

	/**
	 * subtraction in complex numbers s = p1-p2
	 * 
	 * @param p1
	 *            complex minuend
	 * @param p2
	 *            complex subtrahend
	 */
	public static void sv(double[] p1, double[] p2) {
		p1[0] -= p2[0];
		p1[1] -= p2[1];
	}

	/**
	 * subtraction in complex numbers s = p1-p2
	 * 
	 * @param p1
	 *            complex minuend
	 * @param p2
	 *            double subtrahend
	 * @return double array with index 0 = real and index 1 = imaginary part
	 */
	public static double[] s(double[] p1, double p2) {
		return new double[] { p1[0] - p2, p1[1] };
	}

	/**
	 * subtraction in complex numbers s: p1 -= p2
	 * 
	 * @param p1
	 *            complex minuend
	 * @param p2
	 *            double subtrahend
	 */
	public static void sv(double[] p1, double p2) {
		p1[0] -= p2;
	}

	/**
	 * multiplication in complex numbers m = p1*p2
	 * 
	 * @param p1
	 *            complex multiplicand
	 * @param p2
	 *            complex multiplier
	 * @return double array with index 0 = real and index 1 = imaginary part
	 */
	public static double[] m(double[] p1, double[] p2) {
		double ret[] = new double[2];
		ret[0] = p1[0] * p2[0] - p1[1] * p2[1];
		ret[1] = p1[1] * p2[0] + p1[0] * p2[1];
		return ret;
	}

	/**
	 * multiplication in complex numbers p1 *= p2
	 * 
	 * @param p1
	 *            complex multiplicand, result out
	 * @param p2
	 *            complex multiplier
	 */
	public static void mv(double[] p1, double[] p2) {
		// Real and imaginary parts are computed into locals before p1 is overwritten.
		double re = p1[0] * p2[0] - p1[1] * p2[1];
		double im = p1[1] * p2[0] + p1[0] * p2[1];
		p1[0] = re;
		p1[1] = im;
	}

	/**
	 * multiplication in complex numbers m = p1*p2
	 * 
	 * @param p1
	 *            complex multiplicand
	 * @param p2
	 *            double multiplier
	 * @return double array with index 0 = real and index 1 = imaginary part
	 */
	public static double[] m(double[] p1, double p2) {
		double ret[] = new double[2];
		ret[0] = p1[0] * p2;
		ret[1] = p1[1] * p2;
		return ret;
	}

	/**
	 * multiplication in complex numbers p1 *= p2
	 * 
	 * @param p1
	 *            complex multiplicand, result out
	 * @param p2
	 *            double multiplier
	 */
	public static void mv(double[] p1, double p2) {
		p1[0] *= p2;
		p1[1] *= p2;
	}

	/**
	 * modulo in complex domain
	 * 
	 * @param p1
	 * @param p2
	 *            modulus
	 * @return complex value = (p1 mod p2)
	 */
	public static double[] mod(double[] p1, double[] p2) {
		double[] ret = new double[2];
		ret = d(p1, p2);
		// Each component of the quotient is reduced to its fractional part in [0,1) before
		// multiplying back by p2. Example: p1=(7,0), p2=(3,0) gives quotient 2.333, then 0.333,
		// then (1,0). p2=(0,0) gives a quotient that is not finite.
		ret[0] -= Math.floor(ret[0]);
		ret[1] -= Math.floor(ret[1]);
		ret = m(ret, p2);
		return ret;
	}

	/**
	 * modulo in complex domain
	 * 
	 * @param p1
	 *            complex value, result out
	 * @param p2
	 *            modulus
	 * @return complex value = (p1 mod p2)
	 */
	public static void modv(double[] p1, double[] p2) {
		ctmp[0] = p1[0];
		ctmp[1] = p1[1];
		dv(ctmp, p2);
		p1[0] = ctmp[0] - Math.floor(ctmp[0]);
		p1[1] = ctmp[1] - Math.floor(ctmp[1]);
		mv(p1, p2);
	}

	/**
	 * modulo in complex domain
	 * 
	 * @param p1
	 *            complex value
	 * @param p2
	 *            double modulus
	 * @return complex value = (p1 mod p2)
	 */
	public static double[] mod(double[] p1, double p2) {
		// There is no zero check here, unlike the scalar mod; p2 = 0 gives a result that is not
		// finite.
		double[] ret = new double[2];
		ret = d(p1, p2);
		ret[0] -= Math.floor(ret[0]);
		ret[1] -= Math.floor(ret[1]);
		ret = m(ret, p2);
		return ret;
	}

	/**
	 * modulo in complex domain
	 * 
	 * @param p1
	 *            complex value, result out
	 * @param p2
	 *            double modulus
	 * @return complex value = (p1 mod p2)
	 */
	public static void modv(double[] p1, double p2) {
		// With p2 > 0 both components end in [0,p2). p2 = 0 is not guarded and yields NaN.
		// Overwrites the shared ctmp.
		ctmp[0] = p1[0] / p2;
		ctmp[1] = p1[1] / p2;
		p1[0] = (ctmp[0] - Math.floor(ctmp[0])) * p2;
		p1[1] = (ctmp[1] - Math.floor(ctmp[1])) * p2;
	}

	/**
	 * modulo in double domain
	 * 
	 * @param p1
	 *            double value
	 * @param p2
	 *            double modulus
	 * @return double value = (p1 mod p2)
	 */
	public static double mod(double p1, double p2) {
		// Result takes the sign of p2: mod(-1,3) = (-1/3+1)*3 = 2. p2 = 0 is mapped to 0 rather
		// than NaN.
		if (p2 == 0)
			return 0;
		double ret = p1 / p2;
		ret -= Math.floor(ret);
		return (ret * p2);
	}

	/**
	 * modulo in double domain
	 * 
	 * @param p1
	 *            double value, passed by value, so the caller's variable is
	 *            not changed
	 * @param p2
	 *            double modulus
	 */
	public static void modv(double p1, double p2) {
		if (p2 == 0)
			p1 = 0;
		else {
			double ret = p1 / p2;
			ret -= Math.floor(ret);
			p1 = (ret * p2);
		}
	}

	/**
	 * division in complex numbers: d = p1/p2
	 * 
	 * @param p1
	 *            dividend
	 * @param p2
	 *            divisor
	 * @return quotient d = p1/p2
	 */
	public static double[] d(double[] p1, double[] p2) {
		double[] ret = new double[2];
		// Multiplies by the conjugate and divides by |p2|^2. p2 = (0,0) yields infinite or NaN
		// parts, and |p2| above about 1e154 overflows p3 to infinity.
		double p3 = p2[0] * p2[0] + p2[1] * p2[1];
		ret[0] = (p1[0] * p2[0] + p1[1] * p2[1]) / p3;
		ret[1] = (p1[1] * p2[0] - p1[0] * p2[1]) / p3;
		return ret;
	}

	/**
	 * division in complex numbers: p1 /= p2
	 * 
	 * @param p1
	 *            dividend, result out
	 * @param p2
	 *            divisor
	 */
	public static void dv(double[] p1, double[] p2) {
		double p3 = p2[0] * p2[0] + p2[1] * p2[1];
		// The result is built in the shared ctmp, and p1[0] is kept first, so that the second
		// component still uses the original p1[0], also when p1 is ctmp.
		double p10 = p1[0];
		ctmp[0] = (p10 * p2[0] + p1[1] * p2[1]) / p3;
		ctmp[1] = (p1[1] * p2[0] - p10 * p2[1]) / p3;
		p1[0] = ctmp[0];
		p1[1] = ctmp[1];
	}

	/**
	 * division of complex numbers: d = p1/p2
	 * 
	 * @param p1
	 *            dividend (complex)
	 * @param p2
	 *            divisor (double)
	 * @return double array representing the complex quotient: p1/p2
	 */
	public static double[] d(double[] p1, double p2) {
		double ret[] = new double[2];
		// p2 = 0 yields infinite or NaN parts.
		ret[0] = p1[0] / p2;
		ret[1] = p1[1] / p2;
		return ret;
	}

	/**
	 * division of complex numbers: p1 = p1/p2
	 * 
	 * @param p1
	 *            dividend, result out
	 * @param p2
	 *            divisor (double)
	 */
	public static void dv(double[] p1, double p2) {
		p1[0] /= p2;
		p1[1] /= p2;
	}

	/**
	 * reciprocal complex number
	 * 
	 * @param p2
	 *            complex argument
	 * @return reciprocal value of complex argument
	 */
	public static double[] crec(double[] p2) {
		double[] ret = new double[2];
		double p3 = p2[0] * p2[0] + p2[1] * p2[1];
		// 1/p = conj(p)/|p|^2. Example: (0,2) gives (0,-0.5). p = (0,0) gives parts that are not
		// finite.
		ret[0] = p2[0] / p3;
		ret[1] = -p2[1] / p3;
		return ret;
	}

	/**
	 * reciprocal complex number
	 * 
	 * @param p2
	 *            complex argument, result out
	 */
	public static void crecv(double[] p2) {
		// p3 is taken before p2 changes; p2[1] is then computed from p2[1] and p3 only, so the
		// update order is safe.
		double p3 = p2[0] * p2[0] + p2[1] * p2[1];
		p2[0] /= p3;
		p2[1] = -p2[1] / p3;
		return;
	}

	/**
	 * complex exponential
	 * 
	 * @param p
	 *            complex
	 * @return exp(phi) with phi complex
	 */
	public static double[] cexp(double[] p) {
		double[] ret = new double[2];
		double epx;
		// Only large real parts are clamped to EXPLIM. Very negative real parts underflow to a
		// modulus of 0.
		if (p[0] >= EXPLIM)
			epx = Math.exp(EXPLIM);
		else
			epx = Math.exp(p[0]);
		ret[0] = epx * Math.cos(p[1]);
		ret[1] = epx * Math.sin(p[1]);
		return ret;
	}

	/**
	 * complex exponential
	 * 
	 * @param p
	 *            complex
	 * 
	 *            exp(phi) with phi complex
	 */
	public static void cexpv(double[] p) {
		double epx;
		if (p[0] >= EXPLIM)
			epx = Math.exp(EXPLIM);
		else
			epx = Math.exp(p[0]);
		p[0] = epx * Math.cos(p[1]);
		p[1] = epx * Math.sin(p[1]);
		return;
	}

	/**
	 * complex logarithm
	 * 
	 * @param p
	 *            complex
	 * @return log(phi) with phi complex
	 */
	public static double[] clog(double[] p) {
		double[] ret = new double[2];
		// Half the log of |p|^2 equals log|p| without a sqrt. The imaginary part is the principal
		// argument in (-pi, pi]. p = (0,0) gives -Infinity, and |p| above about 1e154 overflows
		// the square.
		ret[0] = 0.5 * Math.log(p[0] * p[0] + p[1] * p[1]);
		ret[1] = cphi(p);
		return ret;
	}

	/**
	 * complex logarithm
	 * 
	 * @param p
	 *            complex
	 * 
	 *            log(phi) with phi complex
	 */
	public static void clogv(double[] p) {
		// The phase must be read before p[0] is overwritten.
		double phi = cphi(p);
		p[0] = 0.5 * Math.log(p[0] * p[0] + p[1] * p[1]);
		p[1] = phi;
	}

	/**
	 * square of complex argument
	 * 
	 * @param p
	 *            complex argument
	 * @return return = p^2
	 */
	public static double[] csqr(double[] p) {
		double[] ret = new double[2];
		ret[0] = p[0] * p[0] - p[1] * p[1];
		ret[1] = 2 * p[0] * p[1];
		return ret;
	}

	/**
	 * square of complex argument
	 * 
	 * @param p
	 *            complex argument, result out
	 */
	public static void csqrv(double[] p) {
		// The imaginary part is computed first because it needs the original p[0].
		double im = 2 * p[0] * p[1];
		p[0] = p[0] * p[0] - p[1] * p[1];
		p[1] = im;
		return;
	}

	/**
	 * square root of complex argument
	 * 
	 * @param p
	 *            complex argument
	 * @return return = sqrt(p)
	 */
	public static double[] csqrt(double[] p) {
		double[] ret = new double[2];
		// Principal root: the phase is halved into (-pi/2, pi/2]. Example: (-4,0) gives r=2 and
		// phi=pi, so about (0,2).
		double r = Math.sqrt(Calc.cabs(p));
		double phi = Calc.cphi(p);
		ret[0] = r * Math.cos(phi / 2.0);
		ret[1] = r * Math.sin(phi / 2.0);
		return ret;
	}

	/**
	 * square root of complex argument
	 * 
	 * @param p
	 *            complex argument, result out
	 */
	public static void csqrtv(double[] p) {
		double r = Math.sqrt(Calc.cabs(p));
		double phi = Calc.cphi(p);
		p[0] = r * Math.cos(phi / 2.0);
		p[1] = r * Math.sin(phi / 2.0);
		return;
	}

	/**
	 * complex sinus
	 * 
	 * @param p
	 *            complex angle
	 * @return sin(phi) with phi complex
	 */
	public static double[] csin(double[] p) {
		double[] sinRet = new double[2];
		double epy;
		// sin(x+iy) = sin x*cosh y + i*cos x*sinh y, with cosh and sinh written through e^y and
		// 1/e^y. y is clamped to +-EXPLIM on both sides because 1/epy is also used.
		if (p[1] >= EXPLIM)
			epy = Math.exp(EXPLIM);
		else if (p[1] <= -EXPLIM)
			epy = Math.exp(-EXPLIM);
		else
			epy = Math.exp(p[1]);
		sinRet[0] = 0.5 * Math.sin(p[0]) * ((epy) + (1 / epy));
		sinRet[1] = 0.5 * Math.cos(p[0]) * ((epy) - (1 / epy));
		return sinRet;
	}

	/**
	 * complex sinus
	 * 
	 * @param p
	 *            complex angle
	 * 
	 *            sin(phi) with phi complex
	 */
	public static void csinv(double[] p) {
		double epy;
		if (p[1] >= EXPLIM)
			epy = Math.exp(EXPLIM);
		else if (p[1] <= -EXPLIM)
			epy = Math.exp(-EXPLIM);
		else
			epy = Math.exp(p[1]);
		// The real part is saved because p[0] is overwritten before p[1] needs it.
		double pRe = p[0];
		p[0] = 0.5 * Math.sin(pRe) * ((epy) + (1 / epy));
		p[1] = 0.5 * Math.cos(pRe) * ((epy) - (1 / epy));
		return;
	}

	/**
	 * complex cosinus
	 * 
	 * @param p
	 *            complex angle
	 * @return cos(phi) with phi complex
	 */
	public static double[] ccos(double[] p) {
		double[] cosRet = new double[2];
		double epy;
		if (p[1] >= EXPLIM)
			epy = Math.exp(EXPLIM);
		else if (p[1] <= -EXPLIM)
			epy = Math.exp(-EXPLIM);
		else
			epy = Math.exp(p[1]);
		// cos(x+iy) = cos x*cosh y - i*sin x*sinh y. The (1/epy - epy) term is -2*sinh y.
		cosRet[0] = 0.5 * Math.cos(p[0]) * ((1 / epy) + (epy));
		cosRet[1] = 0.5 * Math.sin(p[0]) * ((1 / epy) - (epy));
		return cosRet;
	}

	/**
	 * complex cosinus
	 * 
	 * @param p
	 *            complex angle
	 * 
	 *            cos(phi) with phi complex
	 */
	public static void ccosv(double[] p) {
		double epy;
		if (p[1] >= EXPLIM)
			epy = Math.exp(EXPLIM);
		else if (p[1] <= -EXPLIM)
			epy = Math.exp(-EXPLIM);
		else
			epy = Math.exp(p[1]);
		// The real part is saved because p[0] is overwritten before p[1] needs it.
		double pRe = p[0];
		p[0] = 0.5 * Math.cos(pRe) * ((1 / epy) + (epy));
		p[1] = 0.5 * Math.sin(pRe) * ((1 / epy) - (epy));
		return;
	}

	/**
	 * complex atan
	 * 
	 * @param p
	 *            complex argument p(r,phi) => p(x,y) = p(re,im)
	 * @return atan(p) = 0.5*i*[ ln(1-[-y+i*x]) - ln(1+[-y+i*x]) ]
	 */
	public static double[] catan(double[] p) {
		double[] ret = new double[2];

		// w = i*p = (-y, x), so atan(p) = -i/2 * ln((1+w)/(1-w)). Example: p=(1,0) gives w=i and
		// (1+i)/(1-i)=i; ln i = i*pi/2, and times -i/2 this is pi/4. At p=(0,1) the log argument
		// is 0, and at p=(0,-1) the divisor is 0, so neither gives a finite result.
		ret[0] = -p[1];
		ret[1] = p[0];
		ret = d(a(CPX_ONE, ret), s(CPX_ONE, ret));
		ret = m(CPX_M_HALF_I, clog(ret));

		return ret;
	}

	/**
	 * complex arctan
	 * 
	 * @param p
	 *            complex argument p(r,phi) => p(x,y) = p(re,im)
	 * @return atan(p) = 0.5*i*[ ln(1-[-y+i*x]) - ln(1+[-y+i*x]) ] , result
	 *         out
	 */
	public static void catanv(double[] p) {
		ctmp[0] = -p[1];
		ctmp[1] = p[0];
		ctmp2[0] = 1.0;
		ctmp2[1] = 0.0;
		Calc.sv(ctmp2, ctmp);
		Calc.av(ctmp, Calc.CPX_ONE);
		Calc.dv(ctmp, ctmp2);
		Calc.clogv(ctmp);
		Calc.mv(ctmp, Calc.CPX_M_HALF_I);

		p[0] = ctmp[0];
		p[1] = ctmp[1];
	}

	/**
	 * complex tan
	 * 
	 * @param p
	 *            complex argument p(r,phi) => p(x,y) = p(re,im)
	 * @return tan(p)
	 */
	public static double[] ctan(double[] p) {
		double epy;
		double[] sinRet = new double[2];
		double[] cosRet = new double[2];
		// tan = sin/cos. The exponent bound is applied to epy and 1/epy just as in csin and ccos.
		if (p[1] >= EXPLIM)
			epy = Double.MAX_VALUE;
		else if (p[1] <= -EXPLIM)
			// about 1 / Double.MAX_VALUE
			epy = 5.562684646268003e-309;
		else
			epy = Math.exp(p[1]);

		// Half cos x and half sin x are shared by the sine and cosine parts.
		double cosxHalf = 0.5 * Math.cos(p[0]);
		double sinxHalf = 0.5 * Math.sin(p[0]);

		sinRet[0] = sinxHalf * ((epy) + (1 / epy));
		sinRet[1] = cosxHalf * ((epy) - (1 / epy));
		cosRet[0] = cosxHalf * ((1 / epy) + (epy));
		cosRet[1] = sinxHalf * ((1 / epy) - (epy));

		return d(sinRet, cosRet);
	}

	/**
	 * complex tan
	 * 
	 * @param p
	 *            complex argument p(r,phi) => p(x,y) = p(re,im)
	 * @return tan(p), result out
	 */
	public static void ctanv(double[] p) {
		double epy;
		if (p[1] >= EXPLIM)
			epy = Double.MAX_VALUE;
		else if (p[1] <= -EXPLIM)
			epy = 5.562684646268003e-309;
		else
			epy = Math.exp(p[1]);
		double cosxHalf = 0.5 * Math.cos(p[0]);
		double sinxHalf = 0.5 * Math.sin(p[0]);

		ctmp[0] = sinxHalf * ((epy) + (1 / epy));
		ctmp[1] = cosxHalf * ((epy) - (1 / epy));
		ctmp2[0] = cosxHalf * ((1 / epy) + (epy));
		ctmp2[1] = sinxHalf * ((1 / epy) - (epy));
		Calc.dv(ctmp, ctmp2);
		p[0] = ctmp[0];
		p[1] = ctmp[1];
	}

	/**
	 * complex rotate phi
	 * 
	 * @param p
	 *            complex
	 * @param phi
	 *            double
	 * @return r*exp(i*(phi+phi))
	 */
	public static double[] crot(double[] p, double phi) {
		double[] i = { 0, 1 };
		// Result = |p| * e^(i*(arg p + phi)). Example: p=(1,0), phi=pi/2 gives about (0,1). The
		// exponent is purely imaginary, so the EXPLIM clamp never applies.
		double[] ret = m(cexp(m(i, cphi(p) + phi)), cabs(p));
		return ret;
	}

	/**
	 * complex rotate phi
	 * 
	 * @param p
	 *            complex, result out
	 * @param phi
	 *            double
	 * 
	 *            r*exp(i*(phi+phi))
	 */
	public static void crotv(double[] p, double phi) {
		// Builds i*(arg p + phi) in the shared ctmp, exponentiates it and scales by |p|. Not
		// thread safe.
		ctmp[0] = 0.0;
		ctmp[1] = 1.0;
		Calc.mv(ctmp, cphi(p) + phi);
		Calc.cexpv(ctmp);
		Calc.mv(ctmp, cabs(p));
		p[0] = ctmp[0];
		p[1] = ctmp[1];
	}

	/**
	 * iteration function for the Newton algorithm
	 * 
	 * @param z
	 *            start value (complex number)
	 * @param p
	 *            complex number
	 * @return Newton funcation
	 */
	public static double[] cNewton(double[] z, double[] p) {

		double zz1[] = new double[2];
		double zz2[] = new double[2];
		double zz3[] = new double[2];
		double ret[] = new double[2];
		// ret = z - (z^p - 1) / (p * z^(p-1))
		//
		// this equals
		//
		// [(p-1)/p * z^p + 1/p] / z^(p-1)
		zz1 = s(p, CPX_ONE);
		// zz1 = p-1 and zz2 = (p-1)/p; zz1 is reused below as the exponent of z^(p-1).
		zz2 = d(zz1, p);
		zz3 = clog(z);
		// cexp(p*log z) is z^p and crec(p) is 1/p. This line evaluates [(p-1)/p*z^p + 1/p] /
		// z^(p-1). Example: p=2, z=2 gives 0.5*4+0.5=2.5, divided by 2, so 1.25.
		ret = d(a(m(zz2, cexp(m(p, zz3))), crec(p)), cexp(m(zz1, zz3)));

		return ret;
	}

	/**
	 * Newton iteration function for z^pow = 1 with real pow
	 * 
	 * @param z
	 *            complex number
	 * @param pow
	 *            real number
	 * @return complex number Np(z) = z - (z^p - 1) / (p * z^(p-1))
	 */
	public static double[] cNewton(double[] z, double pow) {
		// ret = z - (z^p - 1) / (p * z^(p-1))
		//
		// this equals
		//
		// [(p-1) * z^p + 1] / (p * z^(p-1))

		double powM1 = pow - 1;
		// z^(pow-1) is computed once through the principal log, and z^pow is taken as z^(pow-1)*z,
		// which saves a second exp/log. Example: pow=2, z=(2,0) gives z^(pow-1)=2 and z^pow=4, so
		// the result is (1*4+1)/(2*2)=1.25, the Newton step 2-(4-1)/4 for z^2=1. z=0 makes the log
		// infinite, and the result is then not finite.
		double[] zPowPm1 = cexp(m(clog(z), powM1));
		double[] zPowP = m(zPowPm1, z);

		// ret starts as the shared constant CPX_ONE. a() returns a new array, so the constant is
		// never written; an in-place av here would corrupt CPX_ONE.
		double[] ret = Calc.CPX_ONE;
		// term1 = pM1 * zPowP
		double[] pM1_zPowP = new double[] { powM1 * zPowP[0],
				powM1 * zPowP[1] };
		// term2 =p * zPowPm1
		double[] p_zPowPm1 = new double[] { pow * zPowPm1[0],
				pow * zPowPm1[1] };

		ret = a(pM1_zPowP, ret); // 1+pM1zPowP
		ret = d(ret, p_zPowPm1);

		return ret;
	}
}
