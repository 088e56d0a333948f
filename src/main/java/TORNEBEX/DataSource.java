package TORNEBEX;

/**
 * A source at level N uses only its first N ids, from project down; the deeper ids are kept at 0
 * by the constructors and setters.
 */
public class DataSource {
    short     project;
    short     member;
    short     instrument;
    short     sensor;
    short     signal;
    short     channel;
    short     parameter;

    public short level;         // level - resolution in a hierarchical layer
    // pointing to a proper id. Allowed values
    // 0 = empty
    // 1 = project on
    // 2 = member on
    // 3 = instrument on
    // 4 = sensor on
    // 5 = signal on
    // 6 = channel on 
    // 7 = parameter on

    public DataSource(int set_proj, int set_memb, int set_inst, int set_sens, 
                      int set_sign, int set_chan, int set_par) {
    	// Each int is narrowed to short, so values outside -32768..32767 wrap; for example 40000
    	// becomes -25536.
    	project = (short) set_proj;
	member		= (short) set_memb;
	instrument  = (short) set_inst;
	sensor 		= (short) set_sens;
	signal 		= (short) set_sign;
	channel 	= (short) set_chan;
	parameter   = (short) set_par;
	level 		= (short) 7;
    }

	/**
	 * The shorter constructors leave the ids they do not take at their default 0 and set level to
	 * the number of ids given.
	 */
	public DataSource(int set_proj, int set_memb, int set_inst, int set_sens, int set_sign, int set_chan) {
		project 	= (short) set_proj;
		member 		= (short) set_memb;
		instrument 	= (short) set_inst;
		sensor 		= (short) set_sens;
		signal 		= (short) set_sign;
		channel 	= (short) set_chan;
		level 		= (short) 6;
    	}
    	
    public DataSource(int set_proj, int set_memb, int set_inst, int set_sens, int set_sign) {
    	project 	= (short) set_proj;
    	member 		= (short) set_memb;
    	instrument  = (short) set_inst;
    	sensor 		= (short) set_sens;
    	signal 		= (short) set_sign;
    	level 		= (short) 5;
    }
    
    public DataSource(int set_proj, int set_memb, int set_inst, int set_sens) {
    	project 	= (short) set_proj;
    	member 		= (short) set_memb;
    	instrument  = (short) set_inst;
    	sensor 		= (short) set_sens;
    	level 		= (short) 4;
    }
    
    public DataSource(int set_proj, int set_memb, int set_inst) {
    	project 	= (short) set_proj;
    	member 		= (short) set_memb;
    	instrument  = (short) set_inst;
    	level        = (short) 3;
    }
    
    public DataSource(int set_proj, int set_memb) {
    	project 	= (short) set_proj;
    	member 		= (short) set_memb;
    	level 		= (short) 2;
    }   
	public DataSource(int set_proj) {
		project = (short) set_proj;
		level 	= (short) 1;
	}    


	/*
	 * Constructor for an empty data source. In this case the
	 * level is set to zero.
	 */	
	public DataSource() {
		level 		= (short) 0;
		project 	= (short) 0;
		member 		= (short) 0;
		instrument  = (short) 0;
		sensor 		= (short) 0;
		signal 		= (short) 0;
		channel 	= (short) 0;
		parameter   = (short) 0;
	}
	

	/*
		Copy constructor.
	*/
	public DataSource(DataSource other) {

		/* Set the leaf ids. */
		project 	= other.project;
		member 		= other.member;
		instrument 	= other.instrument;
		sensor 		= other.sensor;
		signal 		= other.signal;
		channel 	= other.channel;
		parameter 	= other.parameter;
	
		/* Set the tree level. */
		level 		= other.level;
	}

	/*
		Setters.
	*/
	public void setProject(int pro) {

		/* Set actual level to the selected one. */
		project 	= (short) pro;
		// Every setter zeroes all ids below its level, so no stale deeper id survives a change
		// higher up the tree.
		level 		= (short) 1;

		/* Clear the rest of the tree. */
		member 			= (short) 0;
		instrument 		= (short) 0;
		sensor 			= (short) 0;
		signal 			= (short) 0;
		channel 		= (short) 0;
		parameter   	= (short) 0;
					
	}

	public void setMember(int memb) {

		/* Set the actual level to the selected one. */
		member 		= (short) memb;
		level 		= (short) 2;

		/* Clear the rest of the tree. */
		instrument  = (short) 0;
		sensor 		= (short) 0;
		signal 		= (short) 0;
		channel 	= (short) 0;
		parameter   = (short) 0;
	}
	
	public void setInstrument(int inst) {
	
		/* Set the actual level to the selected one. */
		instrument  = (short) inst;
		level 		= (short) 3;

		/* Clear the rest of the tree. */
		sensor 		= (short) 0;
		signal 		= (short) 0;
		channel 	= (short) 0;
		parameter  	= (short) 0;
	}

	public void setSensor(int sens) {
	
		/* Set the actual level to the selected one. */
		sensor 		= (short) sens;
		level 		= (short) 4;
		
		/* Clear the rest of the tree. */
		signal 		= (short) 0;
		channel 	= (short) 0;
		parameter   = (short) 0;
	}

	public void setSignal(int sign) {
	
		/* Set the actual level to the selected one. */
		signal 		= (short) sign;
		level 		= (short) 5;
		
		/* Clear the rest of the tree. */
		channel 	= (short) 0;
		parameter   = (short) 0;
	}

	public void setChannel(int chan) {
	
		/* Set the actual level to the selected one. */
		channel 	= (short) chan;
		level 		= (short) 6;

		/* Nother left to clear. */
		parameter	= (short) 0;
	}
	
	public void setParameter(int par) {

		/* Set the actual level to the selected one. */
		parameter = (short) par;
		level 	  = (short) 7;

		/* Nother left to clear */

	}

	/*
		Append a leaf one level down the tree.
	*/
	public void appendLeaf(int ident) {
		// At level 7, or any level outside 0..6, the ident is dropped and the source is unchanged.
		if  (level == 0) {
			setProject(ident);
		} else if (level == 1) {
			setMember(ident);
		} else if (level == 2) {
			setInstrument(ident);
		} else if (level == 3) {
			setSensor(ident);
		} else if (level == 4) {
			setSignal(ident);
		} else if (level == 5) {
			setChannel(ident);
		} else if (level == 6) {
			setParameter(ident);
		}
	}

    /*
	* Removes a number of levels from the tree starting from the leaf. The ids
	* of the removed levels are cleared. If there are more levels to be removed
	* than exist then everything is cleared and the level is set to zero.
	*/
	public void removeLevels(int lev) {
		
		// Example: level 5 and lev 2 give stop_level 3, so signal and sensor are zeroed and the
		// level becomes 3.
		short stop_level = (short) 0;

		/* Compute the level to be stopped at.  */
		stop_level = (short) (level - lev);
		// A lev larger than the level clears everything down to level 0.
		if  (stop_level < 0) {
			stop_level = (short) 0;
		} else if (stop_level > level) {
			// This branch is reached only for a negative lev; clamping to the level means nothing
			// is removed.
			stop_level = (short) level;
		}

		/* Iterate the tree from leaf to root removing levels. */
		for (short i = level; i > stop_level; --i) {
			if  (i == 1) {
				project = (short) 0;
			} else if (i == 2) {
				member = (short) 0;
			} else if (i == 3) {
				instrument = (short) 0;
			} else if (i == 4) {
				sensor = (short) 0;
			} else if (i == 5) {
				signal = (short) 0;
			} else if (i == 6) {
				channel = (short) 0;
			} else if (i == 7) {
				parameter = (short) 0;
			}
		}

		/* Set the new level. */
		level = stop_level;
	}

 	/*
	 *  Remove all levels deeper than the specified one.
	 */
	 public void removeLevelsAfter(int lev) {
		// If lev is at or below zero difference, for example lev 4 on a level 3 source, nothing is
		// removed. Level 6 with lev 2 removes 4 levels and keeps project and member.
		int levels_to_remove = level - lev;
		removeLevels(levels_to_remove);
	}	

	/**
	 * id_level is 1-based, 1 for project to 7 for parameter; any other value, including 0, returns
	 * -1.
	 */
	public short getIDatLevel(int id_level) {
		
		short id;
		switch (id_level) {
			case 1: id = project;
					break;
			case 2: id = member;
					break;
			case 3: id = instrument;
					break;
			case 4: id = sensor;
					break;
			case 5: id = signal;
					break;
			case 6: id = channel;
					break;		
			case 7: id = parameter;
					break;
			default: id = -1;
					 break;
		}
		return id;

	}
	

	/**
	 * Prints the ids from project down to the current level, for example "1 -> 2 -> 5" at level 3;
	 * level 0 gives an empty string.
	 */
	public String toString() {
		StringBuffer res = new StringBuffer();
		String sep = new String(" -> ");
		if  (level > 0) {
			res.append(project);
			if (level > 1) {
				res.append(sep + member);
				if  (level > 2) {
					res.append(sep + instrument);
					if (level > 3) {
						res.append(sep + sensor);
						if (level > 4) {
							res.append(sep + signal);
							if (level > 5) {
								res.append(sep + channel);
								if (level > 6) {
									res.append(sep + parameter);
								} /* if level > 6 */
							} /* if level > 5 */
						} /* if level > 4 */	
					} /* if level > 3 */
				} /* if level > 2 */
			} /* if level > 1 */	
		}  
		return res.toString();
	}
}
