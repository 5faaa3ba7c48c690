package org.garnomex.c.uUtils;

/**
 * Abstract class for real and complex calculus operations based on the
 * primitive data types double[2] for complex numbers and double[3] for real
 * valued vectors.
 * 
 * Important note: the "v" variants of the operations modify a parameter in
 * place instead of creating a new array. Some of them share static temporary
 * arrays and are therefore not thread safe.
 * 
 */
public abstract class Calc {

	public static final double HALF_PI = 0.5 * Math.PI;

	/**
	 * Exponent limit for double value to avoid infinity.
	 */
	public final static double EXPLIM = Math.log(Double.MAX_VALUE);

	/**
	 * The complex zero.
	 */
	public static final double[] CPX_ZERO = new double[] { 0.0, 0.0 };

	/**
	 * Unity complex number. Never change components.
	 */
	private static final double[] CPX_ONE = new double[] { 1.0, 0.0 };

	/**
	 * Complex number i. Never change components.
	 */
	public static final double[] CPX_I = new double[] { 0.0, 1.0 };

	/**
	 * Complex number -1 = exp(i * pi). Never change components.
	 */
	public static final double[] CPX_M_ONE = new double[] { -1.0, 0.0 };

	/**
	 * Complex number -i = exp(- i * pi / 2). Never change components.
	 */
	public static final double[] CPX_M_I = new double[] { 0.0, -1.0 };

	/**
	 * Complex number -0.5 i. Never change components.
	 */
	private static final double[] CPX_M_HALF_I = new double[] { 0.0, -0.5 };

	/**
	 * Public and mutable like the other constants. Never pass it as the modified argument of vva,
	 * vvs, vvxp or vvmp, or every later user sees the changed value.
	 */
	public static final double[] VEC_ZERO = new double[] { 0.0, 0.0, 0.0 };

	/**
	 * Vector i = (1, 0, 0). Never change components.
	 */
	public static final double[] VEC_I = new double[] { 1.0, 0.0, 0.0 };

	/**
	 * Vector j = (0, 1, 0). Never change components.
	 */
	public static final double[] VEC_J = new double[] { 0.0, 1.0, 0.0 };

	/**
	 * Vector k = (0, 0, 1). Never change components.
	 */
	public static final double[] VEC_K = new double[] { 0.0, 0.0, 1.0 };

	/**
	 * Shared scratch arrays. Every method that writes them is not thread safe and must not run
	 * concurrently with another one. They are also not reentrant: a caller that holds values in
	 * vtmp, vftmp, ctmp or ctmp2 loses them when it calls another method that writes the same
	 * array.
	 */
	private static final double vtmp[] = { 0.0, 0.0, 0.0 };
	private static final float vftmp[] = { 0.0f, 0.0f, 0.0f };
	private static final double ctmp[] = { 0.0, 0.0 };
	private static final double ctmp2[] = { 0.0, 0.0 };

	// //////////////////////////////////////////////
	// / V E C T O R
	// /////////////////////////////////////////////

	/**
	 * Vector times scalar.
	 * 
	 * @param v
	 *            vector to be multiplied.
	 * @param m
	 *            scalar.
	 * @return the multiplied vector.
	 */
	public static double[] vm(double[] v, double m) {
		double[] ret = new double[] { v[0] * m, v[1] * m, v[2] * m };
		return ret;
	}

	/**
	 * Vector scalar product.
	 * 
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @return the scalar product.
	 */
	private final static double vsp(double[] a, double[] b) {
		double ret = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
		return ret;
	}

	/**
	 * Vector scalar product.
	 * 
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @return the scalar product.
	 */
	private final static float vsp(float[] a, float[] b) {
		float ret = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
		return ret;
	}

	/**
	 * Vector length.
	 * 
	 * @param v
	 *            vector.
	 * @return its length.
	 */
	private final static double vlen(double[] v) {
		double ret = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		return ret;
	}

	/**
	 * Vector length.
	 * 
	 * @param v
	 *            vector.
	 * @return its length.
	 */
	private final static float vlen(float[] v) {
		float ret = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		return ret;
	}

	/**
	 * Vector addition.
	 * 
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @return A+B
	 */
	public static double[] va(double[] a, double[] b) {
		double[] ret = new double[3];
		ret[0] = a[0] + b[0];
		ret[1] = a[1] + b[1];
		ret[2] = a[2] + b[2];
		return ret;
	}

	/**
	 * Vector add. Modifies the vector a.
	 * 
	 * @param a
	 *            vector a.
	 * @param b
	 *            vector b.
	 */
	public static void vva(double[] a, double[] b) {
		a[0] += b[0];
		a[1] += b[1];
		a[2] += b[2];
	}

	/**
	 * Vector subtraction.
	 * 
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @return A-B
	 */
	public static double[] vs(double[] a, double[] b) {
		double[] ret = new double[3];
		ret[0] = a[0] - b[0];
		ret[1] = a[1] - b[1];
		ret[2] = a[2] - b[2];
		return ret;
	}

	/**
	 * Vector subtract. Modifies the vector a.
	 * 
	 * @param a
	 *            vector a.
	 * @param b
	 *            vector b.
	 */
	public static void vvs(double[] a, double[] b) {
		a[0] -= b[0];
		a[1] -= b[1];
		a[2] -= b[2];
	}

	/**
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @return the angle between a and b.
	 */
	public static double vabAlpha(double[] a, double[] b) {
		// A zero-length a or b gives 0/0 and so NaN. vabCosAlpha behaves the same way.
		return Math.acos(vsp(a, b) / (vlen(a) * vlen(b)));
	}

	/**
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @return the cosine of the angle between a and b.
	 */
	public static double vabCosAlpha(double[] a, double[] b) {
		return vsp(a, b) / (vlen(a) * vlen(b));
	}

	/**
	 * Float variant.
	 * 
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @return the cosine of the angle between a and b.
	 */
	public static float vabCosAlpha(float[] a, float[] b) {
		float scalarProduct = vsp(a, b);
		float la = vlen(a);
		float lb = vlen(b);
		return scalarProduct / (la * lb);
	}

	/**
	 * Cosine of the angle between a and b, or 0 if |a|^2 + |b|^2 >= |a-b|^2.
	 */
	public static float vabCosAlphaAcute(float[] a, float[] b) {
		float scalarProduct = vsp(a, b);
		float la = vlen(a);
		float lb = vlen(b);
		// check for acuteness
		vftmp[0] = a[0] - b[0];
		vftmp[1] = a[1] - b[1];
		vftmp[2] = a[2] - b[2];
		float lc = vlen(vftmp);
		// By the law of cosines |a|^2 + |b|^2 - |a-b|^2 = 2 a.b, so this test is a.b >= 0. Right
		// and acute angles give 0, and only obtuse angles return their negative cosine. Example:
		// a=(1,0,0), b=(1,1,0) gives 1+2 >= 1, so the result is 0.
		if (la * la + lb * lb >= lc * lc)
			return 0.0f;
		return scalarProduct / (la * lb);
	}

	/**
	 * Cosine of the angle between a and b, or 0 if |a|^2 + |b|^2 < |a-b|^2.
	 */
	public static float vabCosAlphaNonAcute(float[] a, float[] b) {
		float scalarProduct = vsp(a, b);
		float la = vlen(a);
		float lb = vlen(b);
		// check for acuteness
		vftmp[0] = a[0] - b[0];
		vftmp[1] = a[1] - b[1];
		vftmp[2] = a[2] - b[2];
		float lc = vlen(vftmp);
		// Same identity as in vabCosAlphaAcute: this test is a.b < 0. Obtuse angles give 0, and
		// the returned cosine is never negative.
		if (la * la + lb * lb < lc * lc)
			return 0.0f;
		return scalarProduct / (la * lb);
	}

	/**
	 * Vector product between vector a and b.
	 * 
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @return A x B.
	 */
	public static double[] vxp(double[] a, double[] b) {
		double[] ret = new double[3];
		ret[0] = a[1] * b[2] - a[2] * b[1];
		ret[1] = a[2] * b[0] - a[0] * b[2];
		ret[2] = a[0] * b[1] - a[1] * b[0];
		return ret;
	}

	public static void vvxp(double[] a, double[] b) {
		// The result goes to vtmp first because a is both input and output. Writing a[0] directly
		// would corrupt the a[0] read by the next two rows.
		vtmp[0] = a[1] * b[2] - a[2] * b[1];
		vtmp[1] = a[2] * b[0] - a[0] * b[2];
		vtmp[2] = a[0] * b[1] - a[1] * b[0];
		a[0] = vtmp[0];
		a[1] = vtmp[1];
		a[2] = vtmp[2];
	}

	public static void vvxp(double[] a, double[] b, double[] c) {
		// c must be a different array from a and b. c[0] is written before a[0] and b[0] are read
		// again for c[1] and c[2].
		c[0] = a[1] * b[2] - a[2] * b[1];
		c[1] = a[2] * b[0] - a[0] * b[2];
		c[2] = a[0] * b[1] - a[1] * b[0];
	}

	/**
	 * Vector product between vector a and b.
	 * 
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @param c
	 *            the result A x B.
	 */
	public static void vvxp(double[] a, double[] b, float[] c) {
		c[0] = (float) (a[1] * b[2] - a[2] * b[1]);
		c[1] = (float) (a[2] * b[0] - a[0] * b[2]);
		c[2] = (float) (a[0] * b[1] - a[1] * b[0]);
	}

	/**
	 * Vector product between vector a and b, but as from a right handed system
	 * to a left handed system.
	 * 
	 * @param a
	 *            vector A.
	 * @param b
	 *            vector b.
	 * @param c
	 *            the result A x B, inverted sign.
	 */
	public static void vnvxp(double[] a, double[] b, float[] c) {
		// Operands are swapped against vxp, which gives -(a x b). Example: a=(1,0,0), b=(0,1,0)
		// gives c=(0,0,-1).
		c[0] = (float) (a[2] * b[1] - a[1] * b[2]);
		c[1] = (float) (a[0] * b[2] - a[2] * b[0]);
		c[2] = (float) (a[1] * b[0] - a[0] * b[1]);
	}

	/**
	 * Vector matrix product. We do not create new vectors and matrices.
	 * 
	 * @param v
	 *            vector.
	 * @param m
	 *            matrix.
	 */
	public static void vvmp(double[] v, double[][] m) {
		// v is copied first because every row reads all three old components. Computes v' = m * v
		// with m[row][column], so v is treated as a column vector.
		vtmp[0] = v[0];
		vtmp[1] = v[1];
		vtmp[2] = v[2];
		v[0] = m[0][0] * vtmp[0] + m[0][1] * vtmp[1] + m[0][2] * vtmp[2];
		v[1] = m[1][0] * vtmp[0] + m[1][1] * vtmp[1] + m[1][2] * vtmp[2];
		v[2] = m[2][0] * vtmp[0] + m[2][1] * vtmp[1] + m[2][2] * vtmp[2];
	}

	/**
	 * Vector matrix product. We do not create new vectors and matrices.
	 * 
	 * @param v
	 *            vector.
	 * @param m
	 *            matrix.
	 */
	public static void vvmp(float[] v, float[][] m) {
		// Same copy-first order as the double variant, using the shared vftmp.
		vftmp[0] = v[0];
		vftmp[1] = v[1];
		vftmp[2] = v[2];
		v[0] = m[0][0] * vftmp[0] + m[0][1] * vftmp[1] + m[0][2] * vftmp[2];
		v[1] = m[1][0] * vftmp[0] + m[1][1] * vftmp[1] + m[1][2] * vftmp[2];
		v[2] = m[2][0] * vftmp[0] + m[2][1] * vftmp[1] + m[2][2] * vftmp[2];
	}

	// //////////////////////////////////////////////
	// / S C A L A R
	// /////////////////////////////////////////////

	/**
	 * Normalized phi, range is 0 .. 2 pi.
	 * 
	 * @param phi
	 *            angle.
	 * @return normalized angle.
	 */
	public static double normPhi(double phi) {
		double twoPi = 2.0 * Math.PI;
		double phiN = phi;
		// phi must be finite. An infinite value stays infinite after subtraction and never leaves
		// the loop. Each pass moves by one turn, so large magnitudes take many passes. Example: -1
		// gives 2*pi - 1, about 5.283.
		while (phiN >= twoPi)
			phiN -= twoPi;
		while (phiN < 0)
			phiN += twoPi;
		return phiN;
	}

	/**
	 * Parity sign of the rounded down value.
	 * 
	 * @param a
	 *            real value.
	 * @return +1 if floor(a) is even, -1 if it is odd.
	 */
	public static int sgn(double a) {
		long b = Math.round(Math.floor(a));
		// Java division truncates toward zero, so an odd negative b leaves -1, not 1. It is still
		// nonzero and so still maps to -1. Example: a=-0.5 gives floor -1, which is odd, so the
		// result is -1. a=-1.5 gives floor -2, so the result is +1.
		b = b - 2 * (b / 2);
		if (b == 0)
			return 1;
		else
			return -1;
	}

	public static int step(double a) {
		// Zero counts as non-positive and returns 0. NaN fails the test and returns 1.
		if (a <= 0.0)
			return 0;
		else
			return 1;
	}

	/**
	 * The faculty function for 1 <= n <= 170 taken from a table. For all other
	 * n it delivers 1.
	 * 
	 * @param n
	 *            integer argument.
	 * @return n!
	 */
	private static double fac(int n) {
		switch (n) {
		case 1:
			return 1.0;
		case 2:
			return 2.0;
		case 3:
			return 6.0;
		case 4:
			return 24.0;
		case 5:
			return 120.0;
		case 6:
			return 720.0;
		case 7:
			return 5040.0;
		case 8:
			return 40320.0;
		case 9:
			return 362880.0;
		case 10:
			return 3628800.0;
		case 11:
			return 39916800.0;
		case 12:
			return 479001600.0;
		case 13:
			return 6227020800.0;
		case 14:
			return 87178291200.0;
		case 15:
			return 1307674368000.0;
		case 16:
			return 20922789888000.0;
		case 17:
			return 355687428096000.0;
		case 18:
			return 6402373705728000.0;
		case 19:
			return 1.21645100408832e17;
		case 20:
			return 2.43290200817664e18;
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
		// leaves double precision
		default:
			return 1.0;
		}
	}

	/**
	 * The faculty function for the rounded down value of p.
	 * 
	 * @param p
	 *            given parameter. Rounded down before evaluating the faculty
	 *            function.
	 * @return faculty, 1 if the rounded down value is below 1 or above 170.
	 */
	public static double fac(double p) {
		// Floors before the int cast. Example: 3.9 gives 3! = 6, and -0.5 gives floor -1, so the
		// result is 1. NaN casts to 0 and also gives 1.
		return fac((int) Math.floor(p));
	}

	/**
	 * The faculty function of the rounded down magnitude n of p, rotated by n
	 * times the phase of p.
	 * 
	 * @param p
	 *            given complex parameter.
	 * @return Faculty function, 1 if n is below 1 or above 170.
	 */
	public static double[] fac(double[] p) {
		double[] ret = new double[2];
		double phi = cphi(p), phin;
		// Only the magnitude is floored. The phase is kept and multiplied by n, so the result is
		// n! * (p/|p|)^n. Example: p=(0,3) has n=3 and phase pi/2, so the result is 6*e^{i*3pi/2},
		// about (0,-6).
		int n = (int) Math.floor(cabs(p));
		if ((n > 0) & (n <= 170)) {
			phin = phi * n;
			ret[0] = fac(n) * Math.cos(phin);
			ret[1] = fac(n) * Math.sin(phin);
		} else {
			ret[0] = 1.0;
			ret[1] = 0.0;
		}
		return ret;
	}

	/**
	 * Modifies p. The faculty of the rounded down magnitude n of p, rotated by
	 * n times the phase of p; 1 if n is below 1 or above 170.
	 * 
	 * @param p
	 *            complex parameter.
	 */
	public static void facv(double[] p) {
		// Phase and magnitude are read before p is overwritten.
		double phi = cphi(p), phin;
		int n = (int) Math.floor(cabs(p));
		if ((n > 0) & (n <= 170)) {
			phin = phi * n;
			p[0] = fac(n) * Math.cos(phin);
			p[1] = fac(n) * Math.sin(phin);
		} else {
			p[0] = 1.0;
			p[1] = 0.0;
		}
	}

	/**
	 * a mod b, a & b >= 0
	 * 
	 * @param a
	 *            > 0.
	 * @param b
	 *            0 < b <= a.
	 * @return (a mod b). If b>a returns a.
	 */
	public static int mod(int a, int b) {
		// Truncating division, so a negative a yields a result <= 0. Example: mod(-7,3) = -1. b =
		// 0 throws ArithmeticException.
		int ret = a / b;
		ret = a - ret * b;
		return ret;
	}

	// //////////////////////////////////////////////
	// / C O M P L E X
	// /////////////////////////////////////////////

	/**
	 * @param p
	 *            complex.
	 * @return |p| >= 0
	 */
	public static double cabs(double[] p) {
		return Math.sqrt(p[0] * p[0] + p[1] * p[1]);
	}

	/**
	 * @param p
	 *            complex.
	 * @return |p| >= 0
	 */
	public static float cabs(float[] p) {
		return (float)Math.sqrt(p[0] * p[0] + p[1] * p[1]);
	}

	/**
	 * Phi of p, analogue to the arc tangent. Range is -PI ... + PI.
	 * 
	 * @param p
	 *            complex.
	 * @return phi of p.
	 */
	public static double cphi(double[] p) {
		return Math.atan2(p[1], p[0]);
	}

	/**
	 * Phi of p, analogue to the arc tangent. Range is -PI ... + PI.
	 * 
	 * @param p
	 *            complex.
	 * @return phi of p.
	 */
	public static float cphi(float[] p) {
		return (float)Math.atan2(p[1], p[0]);
	}

	// /// basic operations

	/**
	 * @param x
	 *            complex.
	 * @param y
	 *            complex.
	 * @return x+y
	 */
	private static double[] a(double[] x, double[] y) {
		return new double[] { x[0] + y[0], x[1] + y[1] };
	}

	/**
	 * Modifies x. x+y
	 * 
	 * @param x
	 *            complex.
	 * @param y
	 *            complex.
	 */
	private static void av(double[] x, double[] y) {
		x[0] += y[0];
		x[1] += y[1];
	}

	/**
	 * @param x
	 *            complex.
	 * @param k
	 *            real const.
	 * @return x+k
	 */
	public static double[] a(double[] x, double k) {
		return new double[] { x[0] + k, x[1] };
	}

	/**
	 * Modifies x. x+k
	 * 
	 * @param x
	 *            complex.
	 * @param k
	 *            real const.
	 */
	public static void av(double[] x, double k) {
		x[0] += k;
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * @param x
	 *            complex.
	 * @param y
	 *            complex.
	 * @return x-y
	 */
	private static double[] s(double[] x, double[] y) {
		return new double[] { x[0] - y[0], x[1] - y[1] };
	}

	/**
	 * Modifies x. x-y
	 * 
	 * @param x
	 *            complex.
	 * @param y
	 *            complex.
	 */
	private static void sv(double[] x, double[] y) {
		x[0] -= y[0];
		x[1] -= y[1];
	}

	/**
	 * @param x
	 *            complex.
	 * @param k
	 *            real const.
	 * @return x-k
	 */
	public static double[] s(double[] x, double k) {
		return new double[] { x[0] - k, x[1] };
	}

	/**
	 * Modifies x. x-k
	 * 
	 * @param x
	 *            complex.
	 * @param k
	 *            real const.
	 */
	public static void sv(double[] x, double k) {
		x[0] -= k;
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * @param x
	 *            complex.
	 * @param y
	 *            complex.
	 * @return x*y
	 */
	private static double[] m(double[] x, double[] y) {
		double[] ret = new double[2];
		ret[0] = x[0] * y[0] - x[1] * y[1];
		ret[1] = x[1] * y[0] + x[0] * y[1];
		return ret;

	}

	/**
	 * Modifies x. x*y.
	 * 
	 * @param x
	 *            complex.
	 * @param y
	 *            complex.
	 */
	public static void mv(double[] x, double[] y) {
		double re = x[0] * y[0] - x[1] * y[1];
		double im = x[1] * y[0] + x[0] * y[1];
		x[0] = re;
		x[1] = im;
	}

	/**
	 * @param x
	 *            complex.
	 * @param k
	 *            real const.
	 * @return x*k
	 */
	private static double[] m(double[] x, double k) {
		double[] ret = new double[2];
		ret[0] = x[0] * k;
		ret[1] = x[1] * k;
		return ret;
	}

	/**
	 * Modifies x. x*k
	 * 
	 * @param x
	 *            complex.
	 * @param k
	 *            real const.
	 */
	private static void mv(double[] x, double k) {
		x[0] *= k;
		x[1] *= k;
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Modulo function, analog to the scalar mod function in Calc.
	 * 
	 * @param x
	 *            complex.
	 * @param y
	 *            > 0.
	 * @return x % y.
	 */
	public static double[] mod(double[] x, double[] y) {
		double[] ret = d(x, y);
		// Takes the fractional part of each component of x/y separately, then scales back by y.
		// Example: x=(5,3), y=(2,0) gives (2.5,1.5), then (0.5,0.5), then (1,1).
		ret[0] -= Math.floor(ret[0]);
		ret[1] -= Math.floor(ret[1]);
		ret = m(ret, y);
		return ret;
	}

	/**
	 * Modifies x. x % y, with 0 <= x[...] < y.
	 * 
	 * @param x
	 *            complex.
	 * @param y
	 *            > 0 assumed.
	 */
	public static void modv(double[] x, double[] y) {
		// Uses the shared ctmp, both here and inside dv.
		ctmp[0] = x[0];
		ctmp[1] = x[1];
		dv(ctmp, y);
		x[0] = ctmp[0] - Math.floor(ctmp[0]);
		x[1] = ctmp[1] - Math.floor(ctmp[1]);
		mv(x, y);
	}

	/**
	 * Modulo function, analog to the scalar mod function in Calc.
	 * 
	 * @param x
	 *            complex.
	 * @param y
	 *            > 0
	 * @return x % y.
	 */
	public static double[] mod(double[] x, double y) {
		double[] ret = d(x, y);
		ret[0] -= Math.floor(ret[0]);
		ret[1] -= Math.floor(ret[1]);
		ret = m(ret, y);
		return ret;
	}

	/**
	 * Modifies x. x % y, with 0 <= x[...] < y.
	 * 
	 * @param x
	 *            complex.
	 * @param y
	 *            > 0 assumed.
	 */
	public static void modv(double[] x, double y) {
		// Each component lands in [0, y) for positive y. Example: x=(-1,7), y=3 gives (2,1).
		ctmp[0] = x[0] / y;
		ctmp[1] = x[1] / y;
		x[0] = (ctmp[0] - Math.floor(ctmp[0])) * y;
		x[1] = (ctmp[1] - Math.floor(ctmp[1])) * y;
	}

	/**
	 * Modulo function for the real numbers.
	 * 
	 * @param x
	 *            real.
	 * @param y
	 *            real.
	 * @return x % y, zero if y is zero.
	 */
	public static double mod(double x, double y) {
		if (y == 0.0)
			return 0.0;
		// Floor-based, so the result takes the sign of y. Example: mod(-1,3) = 2, while Java's %
		// would give -1.
		double ret = x / y;
		ret -= Math.floor(ret);
		return ret * y;
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * @param x
	 *            complex.
	 * @param y
	 *            complex.
	 * @return x/y
	 */
	private static double[] d(double[] x, double[] y) {
		double[] ret = new double[2];
		// There is no zero check. y = 0 makes norm2 zero, and the components become NaN or
		// infinite. dv and crec share this.
		double norm2 = y[0] * y[0] + y[1] * y[1];
		ret[0] = (x[0] * y[0] + x[1] * y[1]) / norm2;
		ret[1] = (x[1] * y[0] - x[0] * y[1]) / norm2;
		return ret;
	}

	/**
	 * Modifies x. x/y.
	 * 
	 * @param x
	 *            complex.
	 * @param y
	 *            complex.
	 */
	public static void dv(double[] x, double[] y) {
		double norm2 = y[0] * y[0] + y[1] * y[1];
		// Uses the shared ctmp, so dv is not thread safe. x[0] is kept first, so x may be ctmp.
		double x0 = x[0];
		ctmp[0] = (x0 * y[0] + x[1] * y[1]) / norm2;
		ctmp[1] = (x[1] * y[0] - x0 * y[1]) / norm2;
		x[0] = ctmp[0];
		x[1] = ctmp[1];
	}

	/**
	 * @param x
	 *            complex.
	 * @param k
	 *            real const.
	 * @return x/k
	 */
	private static double[] d(double[] x, double k) {
		double[] ret = new double[2];
		ret[0] = x[0] / k;
		ret[1] = x[1] / k;
		return ret;
	}

	/**
	 * Modifies x. x/k.
	 * 
	 * @param x
	 *            complex.
	 * @param k
	 *            real const.
	 */
	public static void dv(double[] x, double k) {
		x[0] /= k;
		x[1] /= k;
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Complex reciprocal.
	 * 
	 * @param p
	 *            complex.
	 * @return 1/p.
	 */
	private static double[] crec(double[] p) {
		double[] ret = new double[2];
		double norm2 = p[0] * p[0] + p[1] * p[1];
		ret[0] = p[0] / norm2;
		ret[1] = -p[1] / norm2;
		return ret;
	}

	/**
	 * Modifies x. 1/x.
	 * 
	 * @param p
	 *            complex.
	 */
	public static void crecv(double[] p) {
		// norm2 is taken before either component changes. p[1] only reads its own old value, so
		// updating p[0] first does not disturb it.
		double norm2 = p[0] * p[0] + p[1] * p[1];
		p[0] /= norm2;
		p[1] = -p[1] / norm2;
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Complex exponential function
	 * 
	 * @param p
	 *            the complex parameter, real part is capped at EXPLIM.
	 * @return e^p as complex.
	 */
	private static double[] cexp(double p[]) {
		double ret[] = new double[2];
		double epx;
		// The cap keeps the magnitude at exp(EXPLIM), close to Double.MAX_VALUE, instead of
		// infinity. There is no lower cap because exp only underflows to 0 there.
		if (p[0] >= EXPLIM)
			epx = Math.exp(EXPLIM);
		else
			epx = Math.exp(p[0]);
		ret[0] = epx * Math.cos(p[1]);
		ret[1] = epx * Math.sin(p[1]);
		return ret;
	}

	/**
	 * Modifies x. exp(x). The real part is capped at EXPLIM.
	 * 
	 * @param p
	 *            complex.
	 */
	public static void cexpv(double[] p) {
		double epx;
		if (p[0] >= EXPLIM)
			epx = Math.exp(EXPLIM);
		else
			epx = Math.exp(p[0]);
		p[0] = epx * Math.cos(p[1]);
		p[1] = epx * Math.sin(p[1]);
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Complex logarithm.
	 * 
	 * @param p
	 *            complex.
	 * @return log(p), in more details:
	 *         log(r*e^{i*phi}) = log(r)+log(e^{i*phi})=log(r)+i phi
	 */
	private static double[] clog(double[] p) {
		double ret[] = new double[2];
		// Half the log of the squared norm equals log|p| and needs no square root. p = 0 gives
		// -Infinity with phase 0.
		ret[0] = 0.5 * Math.log(p[0] * p[0] + p[1] * p[1]);
		ret[1] = cphi(p);
		return ret;
	}

	/**
	 * Modifies x. log(x).
	 * 
	 * @param p
	 *            complex.
	 */
	public static void clogv(double[] p) {
		// The phase is read before p[0] is overwritten, because cphi needs both old components.
		double phi = cphi(p);
		p[0] = 0.5 * Math.log(p[0] * p[0] + p[1] * p[1]);
		p[1] = phi;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// complex square
	/**
	 * Complex square.
	 * 
	 * @param p
	 *            complex.
	 * @return p^2.
	 */
	public static double[] csqr(double[] p) {
		double ret[] = new double[2];
		ret[0] = p[0] * p[0] - p[1] * p[1];
		ret[1] = 2 * p[0] * p[1];
		return ret;
	}

	/**
	 * Modifies x. x^2.
	 * 
	 * @param p
	 *            complex.
	 */
	public static void csqrv(double[] p) {
		// The imaginary part is computed first because the next line overwrites p[0].
		double im = 2 * p[0] * p[1];
		p[0] = p[0] * p[0] - p[1] * p[1];
		p[1] = im;
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Complex square root.
	 * 
	 * @param p
	 *            complex.
	 * @return sqrt(p),
	 *         sqrt(r*e^{i*phi})=sqrt(r)*e^{i*phi/2}=sqrt(r)*(cos(phi/2) + i
	 *         sin(phi/2))
	 */
	public static double[] csqrt(double[] p) {
		double ret[] = new double[2];
		double r = Math.sqrt(cabs(p));
		// The phase lies in -pi..pi, so this is the principal root with a real part >= 0. Example:
		// (-4, 0.0) gives phase pi and about (0,2), but (-4, -0.0) gives phase -pi and about
		// (0,-2).
		double phi = cphi(p);
		ret[0] = r * Math.cos(phi / 2.0);
		ret[1] = r * Math.sin(phi / 2.0);
		return ret;
	}

	/**
	 * Modifies x. sqrt(x).
	 * 
	 * @param p
	 *            complex.
	 */
	public static void csqrtv(double[] p) {
		double r = Math.sqrt(cabs(p));
		double phi = cphi(p);
		p[0] = r * Math.cos(phi / 2.0);
		p[1] = r * Math.sin(phi / 2.0);
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * Complex sine of x = x[0] + i * x[1].
	 * 
	 * @param p
	 *            complex parameter.
	 * @return sin(p),
	 *         sin(x+i y)=sin(x)cosh(y)+i*cos(x)sinh(y)=0.5(sin(x)(e^y+1/e^y) +
	 *         i cos(x) (e^y-1/e^y))
	 */
	public static double[] csin(double[] p) {
		double sinRet[] = new double[2];
		double cosxHalf = 0.5 * Math.cos(p[0]);
		double sinxHalf = 0.5 * Math.sin(p[0]);
		double epy;
		// The clamp on both sides keeps epy and 1/epy finite and nonzero, so the cosh and sinh
		// sums never become Infinity.
		if (p[1] >= EXPLIM)
			epy = Math.exp(EXPLIM);
		else if (p[1] <= -EXPLIM)
			epy = Math.exp(-EXPLIM);
		else
			epy = Math.exp(p[1]);
		sinRet[0] = sinxHalf * (epy + 1.0 / epy);
		sinRet[1] = cosxHalf * (epy - 1.0 / epy);
		return sinRet;
	}

	/**
	 * Modifies x. sin(x).
	 * 
	 * @param p
	 *            complex parameter.
	 */
	public static void csinv(double[] p) {
		double cosxHalf, sinxHalf;
		double epy;
		if (p[1] >= EXPLIM)
			epy = Math.exp(EXPLIM);
		else if (p[1] <= -EXPLIM)
			epy = Math.exp(-EXPLIM);
		else
			epy = Math.exp(p[1]);
		// epy already holds the old p[1], and re holds the old p[0], so both outputs are computed
		// from unmodified input.
		double re = p[0];
		cosxHalf = 0.5 * Math.cos(re);
		sinxHalf = 0.5 * Math.sin(re);
		p[0] = sinxHalf * (epy + 1.0 / epy);
		p[1] = cosxHalf * (epy - 1.0 / epy);
	}

	/**
	 * Complex cosine of x = x[0] + i * x[1].
	 * 
	 * @param p
	 *            complex parameter.
	 * @return cos(p), cos(x+i y)=cos(x)cosh(y)-i*sin(x)sinh(y)=
	 *         0.5(cos(x)(e^{-y}+e^{+y}) + i sin(x) (e^{-y}-e^{+y}))
	 */
	public static double[] ccos(double[] p) {
		double cosRet[] = new double[2];
		double cosxHalf = 0.5 * Math.cos(p[0]);
		double sinxHalf = 0.5 * Math.sin(p[0]);
		double epy;
		if (p[1] >= EXPLIM)
			epy = Math.exp(EXPLIM);
		else if (p[1] <= -EXPLIM)
			epy = Math.exp(-EXPLIM);
		else
			epy = Math.exp(p[1]);
		cosRet[0] = cosxHalf * (1.0 / epy + epy);
		cosRet[1] = sinxHalf * (1.0 / epy - epy);
		return cosRet;
	}

	/**
	 * Modifies x. cos(x).
	 * 
	 * @param p
	 *            complex parameter.
	 */
	public static void ccosv(double[] p) {
		double cosxHalf, sinxHalf;
		double epy;
		if (p[1] >= EXPLIM)
			epy = Math.exp(EXPLIM);
		else if (p[1] <= -EXPLIM)
			epy = Math.exp(-EXPLIM);
		else
			epy = Math.exp(p[1]);
		// Same order as csinv: both inputs are taken before p is written.
		double re = p[0];
		cosxHalf = 0.5 * Math.cos(re);
		sinxHalf = 0.5 * Math.sin(re);
		p[0] = cosxHalf * (1.0 / epy + epy);
		p[1] = sinxHalf * (1.0 / epy - epy);
	}

	/**
	 * Complex arc tangent.
	 * 
	 * @param p
	 *            complex.
	 * @return atan(p)=-i*0.5*log{(1+i*p)/(1-i*p)}
	 */
	public static double[] catan(double[] p) {
		double[] ret = new double[2];
		// ret becomes i*p = (-p[1], p[0]). p = i makes the numerator 0 and the log -Infinity. p =
		// -i makes the denominator 0.
		ret[0] = -p[1];
		ret[1] = p[0];
		ret = d(a(CPX_ONE, ret), s(CPX_ONE, ret));
		ret = m(CPX_M_HALF_I, clog(ret));
		return ret;
	}

	/**
	 * Modifies x. atan(x).
	 * 
	 * @param p
	 *            complex.
	 */
	public static void catanv(double[] p) {
		ctmp[0] = -p[1];
		ctmp[1] = p[0];
		// ctmp2 becomes 1 - i*p while ctmp still holds i*p. Only after that is ctmp turned into 1
		// + i*p.
		ctmp2[0] = 1.0;
		ctmp2[1] = 0.0;
		sv(ctmp2, ctmp);
		av(ctmp, CPX_ONE);
		dv(ctmp, ctmp2);
		clogv(ctmp);
		// Uses the shared ctmp and ctmp2, so catanv is not thread safe.
		mv(ctmp, CPX_M_HALF_I);
		p[0] = ctmp[0];
		p[1] = ctmp[1];
	}

	/**
	 * Complex tangent, the imaginary part's exponential is kept within the
	 * double range.
	 * 
	 * @param p
	 *            complex.
	 * @return tan(p)=sin(p)/cos(p)
	 */
	public static double[] ctan(double[] p) {
		double[] sinRet = new double[2];
		double[] cosRet = new double[2];
		double epy;
		// Unlike csin, this clamps epy itself to Double.MAX_VALUE and its reciprocal rather than
		// exponentiating EXPLIM.
		if (p[1] >= EXPLIM)
			epy = Double.MAX_VALUE;
		else if (p[1] <= -EXPLIM)
			epy = 1.0 / Double.MAX_VALUE;
		else
			epy = Math.exp(p[1]);
		double cosxHalf = 0.5 * Math.cos(p[0]);
		double sinxHalf = 0.5 * Math.sin(p[0]);
		sinRet[0] = sinxHalf * (epy + 1.0 / epy);
		sinRet[1] = cosxHalf * (epy - 1.0 / epy);
		cosRet[0] = cosxHalf * (1.0 / epy + epy);
		cosRet[1] = sinxHalf * (1.0 / epy - epy);
		return d(sinRet, cosRet);
	}

	/**
	 * Modifies x. tan(x).
	 * 
	 * @param p
	 *            complex.
	 */
	public static void ctanv(double[] p) {
		double epy;
		if (p[1] >= EXPLIM)
			epy = Double.MAX_VALUE;
		else if (p[1] <= -EXPLIM)
			epy = 1.0 / Double.MAX_VALUE;
		else
			epy = Math.exp(p[1]);
		double cosxHalf = 0.5 * Math.cos(p[0]);
		double sinxHalf = 0.5 * Math.sin(p[0]);
		// The sine goes into ctmp and the cosine into ctmp2, and both are built from the same epy
		// before p changes.
		ctmp[0] = sinxHalf * (epy + 1.0 / epy);
		ctmp[1] = cosxHalf * (epy - 1.0 / epy);
		ctmp2[0] = cosxHalf * (1.0 / epy + epy);
		ctmp2[1] = sinxHalf * (1.0 / epy - epy);
		dv(ctmp, ctmp2);
		p[0] = ctmp[0];
		p[1] = ctmp[1];
	}

	/**
	 * Returns a complex number of same magnitude as p, but with a phase changed
	 * by phiAdd.
	 * 
	 * @param p
	 *            complex parameter.
	 * @param phiAdd
	 *            phase change.
	 * @return same magnitude as p but rotated by phiAdd.
	 */
	public static double[] crot(final double p[], final double phiAdd) {
		// A local i is used here, so the shared CPX_I is never touched. A zero p keeps magnitude 0
		// and returns zero.
		double i[] = { 0.0, 1.0 };
		double ret[] = m(cexp(m(i, cphi(p) + phiAdd)), cabs(p));
		return ret;
	}

	/**
	 * Modifies p to the same magnitude, but with a phase changed by phiAdd.
	 * 
	 * @param p
	 *            complex parameter.
	 * @param phiAdd
	 *            phase angle change.
	 */
	public static void crotv(double[] p, double phiAdd) {
		// ctmp is set to i and scaled to i*(phase+phiAdd). Phase and magnitude are read from p
		// before the final writes.
		ctmp[0] = 0.0;
		ctmp[1] = 1.0;
		mv(ctmp, cphi(p) + phiAdd);
		cexpv(ctmp);
		mv(ctmp, cabs(p));
		p[0] = ctmp[0];
		p[1] = ctmp[1];
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////
	// / C A L C U L U S
	// /////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////

	/**
	 * Newton iteration step for the roots of z^p - 1 with a complex exponent.
	 * 
	 * @param z
	 *            complex parameter.
	 * @param p
	 *            complex parameter.
	 * @return ((p-1)/p*exp(p*log(z))+1/p)/exp{(p-1)*log(z)}
	 */
	public static double[] cNewton(final double z[], final double p[]) {
		double[] zz1 = s(p, CPX_ONE);
		double[] zz2 = d(zz1, p);
		double[] zz3 = clog(z);
		// The powers are formed through clog. z = 0 gives a -Infinity log, and p = 0 divides by
		// zero.
		double[] ret = d(a(m(zz2, cexp(m(p, zz3))), crec(p)), cexp(m(zz1, zz3)));
		return ret;
	}

	/**
	 * Newton iteration step for the roots of z^pow - 1 with a real valued
	 * exponent.
	 * 
	 * @param z
	 *            complex parameter.
	 * @param pow
	 *            real exponent.
	 * @return ((pow-1)*z^pow+1)/(pow*z^{pow-1})
	 */
	public static double[] cNewton(final double z[], final double pow) {
		// ret starts as the shared CPX_ONE. It is only read, because a() returns a new array, so
		// the constant stays unchanged.
		double[] ret = CPX_ONE;
		double powMinus1 = pow - 1.0;
		double[] zPowMinus1 = cexp(m(clog(z), powMinus1));
		// z^pow is taken as z^(pow-1) * z, which saves a second log and exp. Example: pow=2,
		// z=(2,0) gives (1*4+1)/(2*2) = 1.25, the Newton step for z^2 - 1.
		double[] zPow = m(zPowMinus1, z);
		double[] numeratorTerm = { powMinus1 * zPow[0], powMinus1 * zPow[1] };
		double[] denominator = { pow * zPowMinus1[0], pow * zPowMinus1[1] };
		ret = a(numeratorTerm, ret);
		ret = d(ret, denominator);
		return ret;
	}

}
