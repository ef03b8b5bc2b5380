package com.soltavia.csg4.modules.base

/**
 * The presenter of a fragment screen.
 */
abstract class CsgFragmentPresenter<P : CsgParameters<P>> : CsgPresenter<P>()
