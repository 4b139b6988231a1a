/*
 * Provides the message templates for errors raised by the binary, XML, JSON, protocol buffer and
 * multipart coders, keyed by numeric codes. Each public constant turns an int code into its
 * decimal string, e.g. 9001 becomes "9001", and that string is the key of one row in the contents
 * table. The row's template holds numbered placeholders such as {0} and {1}. getContents hands
 * this table to the base class, and getFacility reports a fixed facility number alongside the
 * codes.
 */
package com.wm.util.coder.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Holds no instance state. All keys and templates are static, so every instance returns the same
 * table.
 */
public class CoderExceptionBundle extends B2BListResourceBundle {
	
	/**
	 * Returns the constant 76 on every call. Nothing here reads configuration, so changing the
	 * facility means editing this literal.
	 */
	public int getFacility() { return 76; }
	/**
	 * Keys are built with String.valueOf, so each constant equals the plain decimal text of its
	 * code. Every number in this list is distinct, so each key names exactly one template.
	 */
	public static final String IDATABINCODER_DECODE_IO = String.valueOf(9001);
	public static final String IDATAXMLCODER_DATATYPE = String.valueOf(9002);
	public static final String IDATAXMLCODER_ENCODING = String.valueOf(9003);
	public static final String IDATAXMLCODER_DECODING = String.valueOf(9004);
	public static final String IDATAXMLCODER_DECODING_1 = String.valueOf(9005);
	public static final String IDATAXMLCODER_DECODING_2 = String.valueOf(9006);
	public static final String IDATAXMLCODER_RECORDDECODE = String.valueOf(9007);
	public static final String RPCBINCODER_UNSUPPORT = String.valueOf(9008);
	public static final String XMLCODER_ROOTNULL = String.valueOf(9009);
	public static final String XMLCODER_ROOTTAG = String.valueOf(9010);
	public static final String XMLCODERWRAPPER_FILE = String.valueOf(9011);
	/**
	 * The JSON coder keys run 9012 to 9020, resume at 9024 to 9027 after the protocol buffer
	 * block, and include 9042 below.
	 */
	public static final String JSONCODER_INVALID_JSON_STREAM = String.valueOf(9012);
	public static final String JSONCODER_NO_OBJECT_END = String.valueOf(9013);
	public static final String JSONCODER_INCORRECT_SYNTAX = String.valueOf(9014);
	public static final String JSONCODER_NO_OBJECT_START = String.valueOf(9015);
	public static final String JSONCODER_NO_ARRAY_END = String.valueOf(9016);
	public static final String JSONCODER_INVALID_INT_NUMBER = String.valueOf(9017);
	public static final String JSONCODER_INVALID_LONG_NUMBER = String.valueOf(9018);
	public static final String JSONCODER_INVALID_FLOAT_NUMBER = String.valueOf(9019);
	public static final String JSONCODER_INVALID_DOUBLE_NUMBER = String.valueOf(9020);
	/**
	 * Declared among the JSON keys although its number comes after the multipart range. Lookup is
	 * by the key string, not by position. Numbers this class leaves unused include 9028, 9029 and
	 * 9043 to 9069.
	 */
	public static final String JSONCODER_INVALID_ARRAY_PATH = String.valueOf(9042);
	/**
	 * Protocol buffer keys occupy 9021 to 9023, in the middle of the JSON sequence.
	 */
	public static final String PROTOBUF_COMPILER_ERROR = String.valueOf(9021);
	public static final String PROTOBUF_CODER_NO_DESCRIPTOR = String.valueOf(9022);
	public static final String PROTOBUF_CODER_UNSUPPORTED_DATATYPE = String.valueOf(9023);
	/**
	 * Names a conflict between two decoding options, decodeRealAsString and decodeRealAsDouble.
	 * The template has no placeholders, so callers pass no arguments.
	 */
	public static final String JSONCODER_INVALID_DECODE_FOR_REAL = String.valueOf(9024);
	public static final String JSONCODER_NO_ARRAY_START = String.valueOf(9025);
	public static final String JSONCODER_INVALID_JSON_SCALAR_VALUE = String.valueOf(9026);
	public static final String JSONCODER_UNENCODABLE_IDATA_FOR_JSON_SCALAR_VALUE = String.valueOf(9027);
	/**
	 * Multipart keys form two runs: 9030 to 9041 for parsing and size-limit failures, and 9070 to
	 * 9073 for missing input, building and subtype errors.
	 */
	public static final String MULTIPART_STREAM_CLOSED = String.valueOf(9030);
	public static final String MULTIPART_REQUEST_FAILED = String.valueOf(9031);
	public static final String MULTIPART_SIZE_LIMIT_EXCEEDED = String.valueOf(9032);
	public static final String MULTIPART_INVALID_CTYPE = String.valueOf(9033);
	public static final String MULTIPART_BOUNDARY_BUFFER_EXCEEDED = String.valueOf(9034);
	public static final String MULTIPART_NO_BOUNDARY = String.valueOf(9035);
	public static final String MULTIPART_LONG_BOUNDARY = String.valueOf(9036);
	public static final String MULTIPART_PART_SIZE_LIMIT_EXCEEDED = String.valueOf(9037);
	public static final String MULTIPART_UNSUPPORTED_CTYPE = String.valueOf(9038);
	public static final String MULTIPART_HEADER_BUFFER_EXCEEDED = String.valueOf(9039);
	public static final String MULTIPART_EOF = String.valueOf(9040);
	public static final String MULTIPART_TAMPERED_BOUNDARY = String.valueOf(9041);
	/**
	 * Starts the second multipart run, separated from 9041 by an unused gap.
	 */
	public static final String MULTIPART_PART_MISSING_INPUT = String.valueOf(9070);
	public static final String MULTIPART_MISSING_INPUT = String.valueOf(9071);
	public static final String MULTIPART_BUILDER_FAILED = String.valueOf(9072);
	public static final String MULTIPART_INVALID_SUBTYPE = String.valueOf(9073);

	/**
	 * Each row is a two-element pair: the key constant first, then its template. The table has 44
	 * rows, one for each declared constant, with none repeated. Row order does not follow numeric
	 * order; for example, NO_ARRAY_START comes after NO_ARRAY_END, and ARRAY_PATH comes after the
	 * scalar rows. Placeholder indexes start at zero and must match the caller's argument order.
	 * For example, the integer-range template takes three arguments: the value, the field name and
	 * the error text. The quoted integer and long bounds are the Java int and long limits.
	 */
	static final Object contents[][] = {
		{ 
			IDATABINCODER_DECODE_IO,
			"Unsupported RPC type: {0}"
		},
		{
			IDATAXMLCODER_DATATYPE,
			"incorrect IDataXMLCoder file format: no element 'IDataXMLCoder' found"
		},
		{
			IDATAXMLCODER_ENCODING,
			"encoding {0}"
		},
		{
			IDATAXMLCODER_DECODING,
			"decoding: {0} ex:{1}"
		},
		{
			IDATAXMLCODER_DECODING_1,
			"decoding: boolean ex:{0}"
		},
		{
			IDATAXMLCODER_DECODING_2,
			"decoding: {0}"
		},
		{
			IDATAXMLCODER_RECORDDECODE,
			"decoding: No null-arg create method in class: {0}"
		},
		{
			RPCBINCODER_UNSUPPORT,
			"Unsupported RPC type: {0}"
		},
		{
			XMLCODER_ROOTNULL,
			"Root element is null"
		},
		{
			XMLCODER_ROOTTAG,
			"Sibling root element is null rootTag:{0} localName:{1} root:{2}"
		},
		{
			XMLCODERWRAPPER_FILE,
			"illegal file format"
		},
		{
			JSONCODER_INVALID_JSON_STREAM,
			"JSON input stream does not start with the  \"{\" character or the input stream is not a valid json scalar value at root level."
		},
		{
			JSONCODER_NO_OBJECT_END,
			"JSON Object in the input stream does not end with  \"}\" character."
		},
		{
			JSONCODER_INCORRECT_SYNTAX,
			"JSON input stream contains incorrect syntax."
		},
		{
			JSONCODER_NO_OBJECT_START,
			"JSON Object in the input stream does not start with \"{\" character."
		},
		{
			JSONCODER_NO_ARRAY_END,
			"Array in the JSON input stream does not end with \"]\" character."
		},
		{
			JSONCODER_NO_ARRAY_START,
			"JSON input stream does not start with \"[\" character."
		},
		{
			JSONCODER_INVALID_INT_NUMBER,
			"Numeric value ({0}) for field {1} is outside the range for integer values. Integers must be within the range of -2147483648 to 2147483647. Error:{2}"
		},
		{
			JSONCODER_INVALID_LONG_NUMBER,
			"Numeric value ({0}) for field {1} is outside the range for long numbers. Long numbers must be within the range of -9223372036854775808 to 9223372036854775807. Error:{2}"
		},
		{
			JSONCODER_INVALID_FLOAT_NUMBER,
			"Numeric value ({0}) for field {1} is outside the range for float values. Error:{2}"
		},
		{
			JSONCODER_INVALID_DOUBLE_NUMBER,
			"Numeric value ({0}) for field {1} is outside of the range for double values. Error:{2}"
		},
		{
			JSONCODER_INVALID_DECODE_FOR_REAL,
			"Both decodeRealAsString and decodeRealAsDouble cannot be set to true."
		},
		{
			JSONCODER_INVALID_JSON_SCALAR_VALUE,
			"JSON input contains an incorrect syntax. No other value is allowed when a scalar value appears at the root of the document."
		},
		{
			JSONCODER_UNENCODABLE_IDATA_FOR_JSON_SCALAR_VALUE,
			"Unencodable IData. Cannot encode the IData to a valid JSON scalar value at root."
		},
		{
			JSONCODER_INVALID_ARRAY_PATH,
			"Error while parsing path \"{0}\"."
		},
		{
			PROTOBUF_COMPILER_ERROR,
			"Error invoking the protocol buffer compiler. Error: {0}"
		},
		{
			PROTOBUF_CODER_NO_DESCRIPTOR,
			"Protocol buffer coder cannot find descriptor in document type: {0}"
		},
		{
			PROTOBUF_CODER_UNSUPPORTED_DATATYPE,
			"Protocol buffer coder cannot handle data type {0} for field {1} in document type: {2}. Error: {3}"
		},
		{
			MULTIPART_STREAM_CLOSED,
			"The body part stream is already closed while parsing"
		},
		{
			MULTIPART_REQUEST_FAILED,
			"The processing of request for \"{0}\" has failed due to \"{1}\""
		},
		{
			MULTIPART_SIZE_LIMIT_EXCEEDED,
			"The request was rejected because its size \"{0}\" exceeds the configured maximum \"{1}\""
		},
		{
			MULTIPART_INVALID_CTYPE,
			"Invalid content type \"{0}\" specified in the request. The content type must start with \"multipart/\"."
		},
		{
			MULTIPART_BOUNDARY_BUFFER_EXCEEDED,
			"The boundary value for multipart has exceeded the maximum allowed buffer of \"{0}\"."
		},
		{
			MULTIPART_NO_BOUNDARY,
			"The request is rejected because the multipart boundary value in the original request does not exist."
		},
		{
			MULTIPART_LONG_BOUNDARY,
			"The multipart boundary value is too long: \"{0}\"."
		},
		{
			MULTIPART_PART_SIZE_LIMIT_EXCEEDED,
			"One of the multipart content \"{0}\" exceeds the maximum allowed size \"{1}\" bytes. The content size is \"{2}\" bytes."
		},
		{
			MULTIPART_UNSUPPORTED_CTYPE,
			"Unsupported content type \"{0}\" specified in the request. The supported types are \"{1}\" and \"{2}\"."
		},
		{
			MULTIPART_HEADER_BUFFER_EXCEEDED,
			"The header part has exceeded the maximum allowed buffer of \"{0}\"."
		},
		{
			MULTIPART_EOF,
			"Unexpected end of the stream."
		},
		{
			MULTIPART_TAMPERED_BOUNDARY,
			"The multipart boundary value is modified while reading the content."
		},
		{
			MULTIPART_PART_MISSING_INPUT,
			"A multipart body part has no input."
		},
		{
			MULTIPART_MISSING_INPUT,
			"The multipart content has no input."
		},
		{
			MULTIPART_BUILDER_FAILED,
			"Building the multipart content failed."
		},
		{
			MULTIPART_INVALID_SUBTYPE,
			"Invalid multipart subtype specified. The subtype must be a valid multipart subtype."
		}
	};
	
	/**
	 * Returns the single static table itself, not a copy, so every call and every instance sees
	 * the same row arrays.
	 */
	public Object[][] getContents() {
		return contents;
	}
		
}
