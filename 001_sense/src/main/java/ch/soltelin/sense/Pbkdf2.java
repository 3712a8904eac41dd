package ch.soltelin.sense;

public class Pbkdf2 {

	public static byte[] pbkdf2(char[] password,
			byte[] disp, int iterations) {

		PbeParametersGenerator generator = new Pbkdf2Generator();

		byte[] pkcs12PasswordBytes = PbeParametersGenerator
				.a(password);

		generator.a(pkcs12PasswordBytes, disp, iterations);

		// key bit length
		CipherParameters cp = generator.a(256);

		KeyParameter kp = (KeyParameter) cp;
		return kp.a();
	}

}
