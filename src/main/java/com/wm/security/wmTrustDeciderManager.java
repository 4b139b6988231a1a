package com.wm.security;

public class wmTrustDeciderManager implements TrustDeciderManager
{
	/**
	 * Key and certificate handed to each created TrustDecider
	 */
	protected ISKeyAndCert _kac;

	/**
	 * This method creates a new TrustDecider.
	 */
	public Object createTrustDecider()
	{
		wmTrustDecider wmtd = new wmTrustDecider();
		wmtd.setKeyAndCert(_kac);
		return wmtd;
	}

	/**
	 * Sets the {@link ISKeyAndCert} for the TrustDecider.
	 * 
	 * @param kac
	 */
	public void setKeyAndCert(ISKeyAndCert kac)
	{
		_kac = kac;
	}

	public ISKeyAndCert getKeyAndCert()
	{
		return _kac;
	}

}
