package com.sollario.subscriptionsdk.models;

/**
 * A single edition the server has on record as bought.
 */
public class PS_EditionPurchase
{
	public String editionGuid;
}
