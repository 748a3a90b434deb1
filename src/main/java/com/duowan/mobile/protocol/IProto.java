package com.duowan.mobile.protocol;

/**
 * A decoded message; getUri names its type (each parser narrows it to its own Type enum).
 */
public interface IProto {
	/** stands for data that no parser understood */
	IProto UnknownProto = new IProto() {
		@Override
		public Object getUri() {
			return "UnknownProto";
		}
	};

	Object getUri();
}
