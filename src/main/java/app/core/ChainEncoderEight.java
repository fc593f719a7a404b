package app.core;

import app.encoding.EncodingContext;
import app.encoding.ObjectEncoder;
import app.support.ExceptionLogger;

/**
 * A shared instance with no fields, registered in EncoderConfig for Message135.
 */
public final class ChainEncoderEight implements ObjectEncoder {
	public static final ChainEncoderEight INSTANCE;
	static  {
		INSTANCE = new ChainEncoderEight();
		// Builds two nested ApiCallback2 entries with field tags 1 and 2, both Encoding.DEFAULT.
		ExceptionLogger.build(ExceptionLogger.entry(ApiCallback2.class,
			ExceptionLogger.field(ExceptionLogger.entry(ApiCallback2.class, new FieldTag(1, Encoding.DEFAULT)), 2, Encoding.DEFAULT)));
	}
	@Override
	public final void encode(Object object, Object t) {
		ExceptionLogger.verify(object);
		EncodingContext encodingPointer = (EncodingContext) t;
		throw null;
	}
}
