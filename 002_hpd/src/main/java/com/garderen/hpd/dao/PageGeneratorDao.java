package com.garderen.hpd.dao;

/**
 * @see PageGenerator
 */
public class PageGeneratorDao extends PageGenerator {

}
