package app.core;

import app.encoding.EncodingContext;
import app.encoding.ObjectEncoder;
import app.support.ExceptionLogger;

/**
 * A shared instance with no fields, registered in EncoderConfig for Message37.
 */
public final class ChainEncoderTen implements ObjectEncoder {
	public static final ChainEncoderTen INSTANCE;
	static  {
		INSTANCE = new ChainEncoderTen();
		// Builds five nested ApiCallback2 entries with field tags 1 through 5, all
		// Encoding.DEFAULT. This is the deepest chain among these encoders.
		ExceptionLogger.build(ExceptionLogger.entry(ApiCallback2.class,
			ExceptionLogger.field(ExceptionLogger.entry(ApiCallback2.class,
				ExceptionLogger.field(ExceptionLogger.entry(ApiCallback2.class,
					ExceptionLogger.field(ExceptionLogger.entry(ApiCallback2.class,
						ExceptionLogger.field(ExceptionLogger.entry(ApiCallback2.class, new FieldTag(1, Encoding.DEFAULT)), 2, Encoding.DEFAULT)),
					3, Encoding.DEFAULT)),
				4, Encoding.DEFAULT)),
			5, Encoding.DEFAULT)));
	}
	@Override
	public final void encode(Object object, Object t) {
		ExceptionLogger.verify(object);
		EncodingContext encodingPointer = (EncodingContext) t;
		throw null;
	}
}
