placeholder shader cache
