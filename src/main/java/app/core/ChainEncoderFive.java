package app.core;

import app.encoding.EncodingContext;
import app.encoding.ObjectEncoder;
import app.support.ExceptionLogger;

/**
 * A shared instance with no fields, registered in EncoderConfig for Message36.
 */
public final class ChainEncoderFive implements ObjectEncoder {
	public static final ChainEncoderFive INSTANCE;
	static  {
		INSTANCE = new ChainEncoderFive();
		// Builds three nested ApiCallback2 entries with field tags 1, 2 and 3, all
		// Encoding.DEFAULT.
		ExceptionLogger.build(ExceptionLogger.entry(ApiCallback2.class,
			ExceptionLogger.field(ExceptionLogger.entry(ApiCallback2.class,
				ExceptionLogger.field(ExceptionLogger.entry(ApiCallback2.class, new FieldTag(1, Encoding.DEFAULT)), 2, Encoding.DEFAULT)),
			3, Encoding.DEFAULT)));
	}
	@Override
	public final void encode(Object object, Object t) {
		ExceptionLogger.verify(object);
		EncodingContext encodingPointer = (EncodingContext) t;
		throw null;
	}
}
